package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.jalvetor.mymap.R;

/**
 * A dialog with a title, a message, an optional view and one or two buttons; parts not set stay
 * hidden. The setters return this so calls can be chained (which android.app.Dialog's void
 * setTitle/setCancelable don't allow, hence the wrapped Dialog).
 */
public class CustomDialog {
    private final Dialog dialog;

    public CustomDialog(Context context) {
        dialog = new Dialog(context);
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
    }

    private CustomDialog showText(int id, CharSequence text) {
        // Every part starts hidden and is shown only when its text is set.
        TextView view = (TextView) dialog.findViewById(id);
        view.setText(text);
        view.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomDialog setTitle(CharSequence title) {
        return showText(R.id.customDialogTitle, title);
    }

    public CustomDialog setMessage(CharSequence message) {
        return showText(R.id.customDialogMessage, message);
    }

    public CustomDialog setView(View view) {
        ((ViewGroup) dialog.findViewById(R.id.customDialogContent)).addView(view);
        return this;
    }

    public CustomDialog setPositiveButton(String text, View.OnClickListener listener) {
        // Only the given listener runs; this code does not dismiss the dialog on a click.
        dialog.findViewById(R.id.customDialogPositive).setOnClickListener(listener);
        return showText(R.id.customDialogPositive, text);
    }

    public CustomDialog setNegativeButton(String text, View.OnClickListener listener) {
        dialog.findViewById(R.id.customDialogNegative).setOnClickListener(listener);
        return showText(R.id.customDialogNegative, text);
    }

    /** The single button of a one-button dialog. */
    public CustomDialog setButton(String text, View.OnClickListener listener) {
        return setPositiveButton(text, listener);
    }

    public CustomDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    /**
     * Not chainable, unlike the setters above.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
