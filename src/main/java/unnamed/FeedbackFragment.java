/*
 * Gathers feedback (name, email, subject, message and a rating) and sends it in the background.
 * Choosing the send menu item checks connectivity first, then runs validateInput, and only when
 * both pass builds a five-value array for FeedbackSendTask. The task shows a progress dialog,
 * sends the values with device info through ShareTextBuilder, and on success thanks the user and
 * resets the form. onDestroy cancels a task that is still running.
 */
package unnamed;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rey.material.widget.Slider;
import com.jalvetor.mymap.R;

import java.util.regex.Pattern;

public class FeedbackFragment extends Fragment {

    // UI references, layout comprises of these
    private EditText usernameField;
    private EditText emailField;
    private EditText subjectField;
    private EditText messageField;
    private TextView usernameError;
    private TextView emailError;
    private TextView subjectError;
    private TextView messageError;

    /**
     * Reset together with ratingSlider, but only the slider's value is sent.
     */
    private SeekBar ratingBar;
    private Slider ratingSlider;
    private FeedbackSendTask sendTask;

    /**
     * Validates user input
     */
    private boolean validateInput() {
        // All three checks always run, so every error label is updated in one pass; the message
        // field is not checked and may be empty.
        boolean isValid = true;
        final Pattern namePattern = Pattern.compile("^[a-zA-Z0-9\\s]*$", Pattern.CASE_INSENSITIVE);
        final Pattern emailPattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        boolean name = false;
        boolean email = false;
        boolean title = false;
        String user = usernameField.getText().toString();
        if (user.length() < 3) {
            usernameError.setText("Your name is incomplete. Must have more than 3 characters.");
        } else if (!namePattern.matcher(user).matches()) {
            usernameError.setText("Special Characters are not allowed.");
        } else {
            usernameError.setText("");
            name = true;
        }
        String mail = emailField.getText().toString();
        if (!emailPattern.matcher(mail).matches()) {
            emailError.setText("Incorrect email.");
        } else {
            emailError.setText("");
            email = true;
        }
        String subject = subjectField.getText().toString();
        // Subjects shorter than three characters fail; longer ones must then match the same
        // letters, digits and whitespace pattern as names.
        if (subject.length() < 3) {
            subjectError.setText("Title is incomplete. Must have more than 7 characters");
        } else if (!namePattern.matcher(subject).matches()) {
            subjectError.setText("Special Characters are not allowed.");
        } else {
            subjectError.setText("");
            title = true;
        }
        if (!name || !email || !title) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * empties the input fields
     */
    private void clearFields() {
        usernameField.setText("");
        usernameError.setText("");
        emailField.setText("");
        emailError.setText("");
        subjectField.setText("");
        subjectError.setText("");
        messageField.setText("");
        messageError.setText("");
        // Both rating controls return to 5, so the next feedback starts from the same rating.
        ratingBar.setProgress(5);
        ratingSlider.setValue(5.0f,true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.menu_post, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        // Required so the send action from menu_post appears and reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
        usernameField = (EditText) rootView.findViewById(R.id.feedback_username);
        emailField = (EditText) rootView.findViewById(R.id.feedback_email);
        subjectField = (EditText) rootView.findViewById(R.id.feedback_subject);
        messageField = (EditText) rootView.findViewById(R.id.feedback_message);
        usernameError = (TextView) rootView.findViewById(R.id.feedback_username_error);
        emailError = (TextView) rootView.findViewById(R.id.feedback_email_error);
        subjectError = (TextView) rootView.findViewById(R.id.feedback_title_error);
        messageError = (TextView) rootView.findViewById(R.id.feedback_message_error);
        ratingBar = (SeekBar) rootView.findViewById(R.id.feedback_rating);
        ratingSlider = (Slider) rootView.findViewById(R.id.ratingSlider);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sendTask != null) {
            // A cancelled task never reaches onPostExecute, so its dialog is closed here.
            sendTask.progressDialog.dismiss();
            sendTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_send) {
            // Connectivity is checked before validation, so offline users see the connection
            // dialog without any field errors.
            if (AppUtils.isNetworkConnected(getActivity())) {
                if (validateInput()) {
                    // The order is username, email, subject, message, rating, because
                    // doInBackground reads them by index; an empty message becomes "NA", and a
                    // slider value of 5 is sent as "5.0".
                    String[] values = new String[]{
                            usernameField.getText().toString(),
                            emailField.getText().toString(),
                            subjectField.getText().toString(),
                            messageField.getText().toString().length() < 1 ? "NA" : messageField.getText().toString(),
                            ""+(ratingSlider.getValue())
                    };
                    // Kept in a field so onDestroy can dismiss its dialog and cancel it.
                    sendTask = new FeedbackSendTask(getActivity());
                    sendTask.execute(new String[][]{values});

                }
            } else {
                UiHelper.showDialog(getActivity(),"Connection problem!",
                        "This requires some serious internet connection which you don't have right now. Make sure you are connected and try again.");
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles one send per execution: onPreExecute shows the dialog on the UI thread,
     * doInBackground does the send, and onPostExecute closes the dialog and reports the result.
     */
    class FeedbackSendTask extends AsyncTask<String[], Integer, Boolean> {
        ProgressDialog progressDialog;
        Context context;

        public FeedbackSendTask(Context c) {
            this.context = c;
            // The dialog is created here but shown only in onPreExecute.
            this.progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Sending Feedback");
        }
        protected Boolean doInBackground(String[]... values) {
            // Only the first array is used; it must hold the five values in the order built in
            // onOptionsItemSelected.
            String[] params = values[0];
            return ShareTextBuilder.sendFeedback(
                    params[0]/* USERNAME */,
                    params[1]/* EMAIL */,
                    params[2]/* TITLE */,
                    params[3]/* MESSAGE */,
                    params[4] /* Rating*/,
                    AppUtils.getDeviceInfo(getActivity())/* ATTACH DEVICE INFO */
            );
        }

        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // Checked first because the dialog may already be closed.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Success clears the form; failure keeps the input so the user can retry.
            if (status) {
                UiHelper.showLongToast(getActivity(), "Feedback sent!\nThankyou " + usernameField.getText().toString());
                clearFields();
            } else {
                UiHelper.showLongToast(getActivity(), "Sending feedback failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }
    }

}
