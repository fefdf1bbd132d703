/*
 * Posts one place contribution on a background thread through ShareTextBuilder.sendContribution,
 * shows a progress dialog while it runs and hands the outcome to the subclass's onResult.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class SendContributionTask extends AsyncTask<String[], Object, Boolean> {

    Context context ;
    ProgressDialog progressDialog;

    public SendContributionTask(Context context){
        this.context = context;
        progressDialog  = new ProgressDialog(context);
        progressDialog.setMessage("Sending Contribution");

    }

    @Override
    protected Boolean doInBackground(String[]... params) {

        // params[0] must hold at least eight strings, in the order name, email, location name,
        // address, field name, message, rating and coordinates.
        return ShareTextBuilder.sendContribution(
                params[0][0],params[0][1],params[0][2],params[0][3],
                params[0][4],params[0][5],params[0][6],params[0][7]
        );

    }

    @Override
    protected void onPostExecute(Boolean value) {
        finishTask(value);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog.show();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancellation reports false through the same path as completion, so the dialog is
        // dismissed and onResult is called in both cases.
        finishTask(false);
    }

    protected void finishTask(Boolean result){
        super.onPostExecute(result);

        if(progressDialog.isShowing())
            progressDialog.dismiss();
        onResult(result);
    }

    public abstract void onResult (Boolean isSuccess);
}
