/*
 * Collects a contribution about a map place through a form, checks it, and then either uploads it
 * or stores it locally. A new instance can be prefilled from five place values passed to
 * newInstance, which onCreateView reads back. The address and coordinates can also come from a map
 * picker, whose result returns through onActivityResult. The send menu action runs submit, which
 * validates every field and then sends through a SendContributionTask when the network is up, or
 * inserts a Contribution record when it is not. The task is kept in a field so onDestroy can
 * cancel it.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvetor.mymap.R;
import com.jalvetor.mymap.ui.activity.secondary.LocationProviderActivity;

import java.util.regex.Pattern;

public class ContributeFragment extends Fragment {

    private EditText usernameField;
    private EditText emailField;
    private EditText poiField;
    private EditText addressField;
    private EditText categoryField;
    private EditText messageField;
    private TextView usernameError;
    private TextView emailError;
    private TextView poiError;
    private TextView addressError;
    private TextView categoryError;
    private TextView descriptionView;
    private RadioGroup poiRadioGroup;
    /**
     * Last payload handed to the upload task; it is reset to null after a successful upload.
     */
    private String[] submitValues = null;
    /**
     * Place id from the arguments; it stays "0" when the fragment was created without them.
     */
    private String placeId = "0";
    /**
     * Latitude and longitude joined by a comma and sent with each contribution; replaced by the
     * arguments or by a location picked on the map.
     */
    private String coordinates = "0,0";
    private RelativeLayout mapSelectLayout;
    private SendContributionTask submitTask;

    /**
     * Expects at least five values in the order id, name, address, category, coordinates. A null
     * array yields a fragment with no arguments, so onCreateView keeps the default id and
     * coordinates and leaves the form empty.
     */
    public static ContributeFragment newInstance(String[] params) {
        ContributeFragment fragment = new ContributeFragment();

        if (params != null) {
            Bundle data = new Bundle();
            data.putString("id", params[0]);
            data.putString("name", params[1]);
            data.putString("address", params[2]);
            data.putString("cat", params[3]);
            data.putString("coordinates", params[4]);
            fragment.setArguments(data);
        }
        return fragment;
    }

    /**
     * Must run before any other method touches the views, since every view field is assigned only
     * here from the inflated layout.
     */
    private void bindViews(View v) {
        descriptionView = (TextView) v.findViewById(R.id.contribute_description);
        usernameField = (EditText) v.findViewById(R.id.contribute_username);
        emailField = (EditText) v.findViewById(R.id.contribute_email);
        poiField = (EditText) v.findViewById(R.id.contribute_poi);
        addressField = (EditText) v.findViewById(R.id.contribute_address);
        categoryField = (EditText) v.findViewById(R.id.contribute_category);
        messageField = (EditText) v.findViewById(R.id.contribute_message);
        usernameError = (TextView) v.findViewById(R.id.contribute_username_error);
        emailError = (TextView) v.findViewById(R.id.contribute_email_error);
        poiError = (TextView) v.findViewById(R.id.contribute_poi_error);
        addressError = (TextView) v.findViewById(R.id.contribute_poia_error);
        categoryError = (TextView) v.findViewById(R.id.contribute_poic_error);
        poiRadioGroup = (RadioGroup) v.findViewById(R.id.poiRadioGroup);
        mapSelectLayout = (RelativeLayout) v.findViewById(R.id.actionSelectOnMap);
    }

    /**
     * Validates user input
     */
    private boolean validateInput() {
        // Every field is checked even after one fails, so each error label is set or cleared in a
        // single pass and the user sees all problems at once.
        boolean isValid = true;
        // Allows only ASCII letters, digits and whitespace: "Cafe 9" passes while "Cafe-9" fails
        // on the hyphen. The empty string matches, so the length checks placed before it do the
        // rejecting.
        final Pattern namePattern = Pattern.compile("^[a-zA-Z0-9\\s]*$", Pattern.CASE_INSENSITIVE);
        final Pattern emailPattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        boolean name = false;
        boolean email = false;
        boolean poi = false;
        boolean address = false;
        boolean category = false;
        String user = usernameField.getText().toString();
        // Names of length 0 to 2 are rejected here; the pattern check runs only on longer input.
        if (user.length() < 3) {
            usernameError.setText("Your name is incomplete. Must have more than 3 characters.");
        } else if (!namePattern.matcher(user).matches()) {
            usernameError.setText("Special characters not allowed.");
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

        String poiName = poiField.getText().toString();
        if (poiName.length() < 1) {
            poiError.setText("Name fields cannot be blank");
        } else if (!namePattern.matcher(poiName).matches()) {
            poiError.setText("Special characters not allowed.");
        } else {
            poiError.setText("");
            poi = true;
        }

        // Address and category only need to be non-empty; any characters are accepted.
        String addressText = addressField.getText().toString();
        if (addressText.length() < 1) {
            addressError.setText("Address of the place is required");
        } else {
            addressError.setText("");
            address = true;
        }

        String categoryText = categoryField.getText().toString();
        if (categoryText.length() < 1) {
            categoryError.setText("Please describe a category for the place");
        } else {
            categoryError.setText("");
            category = true;
        }

        if (!name || !email || !poi || !address || !category) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Does nothing further unless validateInput passes; in that case the error labels it set are
     * the only feedback.
     */
    private void submit() {
        if (validateInput()) {
            // The type is "C" unless the radio_new_poi button is checked, which makes it "A".
            String type = "C";
            if (poiRadioGroup.getCheckedRadioButtonId() == R.id.radio_new_poi) {
                type = "A";
            }
            // With a network connection the values are uploaded now; without one they are saved as
            // a Contribution in the local model instead.
            if (AppUtils.isNetworkConnected(getActivity())) {
                // Field order matters to SendContributionTask: user, email, poi, address, category,
                // message, type, coordinates. An empty message is sent as "NA".
                submitValues = new String[]{
                        usernameField.getText().toString(),
                        emailField.getText().toString(),
                        poiField.getText().toString(),
                        addressField.getText().toString(),
                        categoryField.getText().toString(),
                        messageField.getText().toString().length() < 1 ? "NA" : messageField.getText().toString(),
                        type,
                        coordinates
                };
                // The anonymous subclass supplies onResult. On success it thanks the user by the
                // name still in the form, drops the payload and clears the fields; on failure it
                // only shows a toast and keeps the input.
                submitTask = new SendContributionTask(getActivity()) {
                    @Override
                    public void onResult(Boolean result) {
                        if (result) {
                            UiHelper.showDialog(getActivity(),
                                    "Thank you " + usernameField.getText().toString(),
                                    "Your contribution has been sent and will soon be added to the map. " +
                                            "\nThank you once again for helping us create a better map of Nepal, fellow mapper!");
                            submitValues = null;
                            clearFields();
                        } else {
                            Toast.makeText(getActivity(), "Sorry! We but are having some technical difficulties lately.", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                // The single payload array becomes the first varargs element the task receives.
                submitTask.execute(new String[][]{submitValues});
            } else {
                // Built from the same eight values in the same order as the upload payload,
                // including "NA" for an empty message.
                Contribution contribution = new Contribution(
                        usernameField.getText().toString(),
                        emailField.getText().toString(),
                        poiField.getText().toString(),
                        addressField.getText().toString(),
                        categoryField.getText().toString(),
                        messageField.getText().toString().length() < 1 ? "NA" : messageField.getText().toString(),
                        type,
                        coordinates
                );
                long result = ModelRegistry.getInstance(getActivity()).getContributionModel().insert(contribution);
                // An insert result of -1 is treated as failure and zero or above as stored; only
                // success clears the form.
                if (result > -1) {
                    UiHelper.showShortToast(getActivity(), "Your contribution has been successfully acknowledged. Thank you fellow mapper!");
                    clearFields();
                } else {
                    Toast.makeText(getActivity(), "Sorry! We but are having some technical difficulties lately.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * empties the input fields
     */
    private void clearFields() {
        // Clears the texts and error labels; the radio choice and the coordinates keep their
        // values.
        usernameField.setText("");
        usernameError.setText("");
        emailField.setText("");
        emailError.setText("");
        poiField.setText("");
        poiError.setText("");
        addressField.setText("");
        addressError.setText("");
        categoryField.setText("");
        categoryError.setText("");
        messageField.setText("");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1240 matches the request code used when onCreateView starts the map picker, so other
        // results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1240) {
            try {
                SelectedLocation selectedLocation = (SelectedLocation) data.getSerializableExtra("selected_position");
                // Stored as "latitude,longitude", the format sent with the contribution.
                coordinates = selectedLocation.getLatitude() + "," + selectedLocation.getLongitude();
                String address = data.getStringExtra("selected_address");
                addressField.setText(address);
                // Moves the cursor to the end of the inserted address.
                addressField.setSelection(address.length());
            } catch (Exception e) {
                Log.e("==> ContributeFragment", "onActivityResult: " + e.getMessage());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.menu_post, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contribute, container, false);
        // Views are bound before the arguments are applied, since the prefill writes into those
        // fields.
        bindViews(rootView);
        // Needed for onCreateOptionsMenu to be called, which adds the send action.
        setHasOptionsMenu(true);
        // Prefills from the values stored by newInstance; without arguments the defaults stay.
        if (getArguments() != null) {
            placeId = getArguments().getString("id");
            coordinates = getArguments().getString("coordinates");
            poiField.setText(getArguments().getString("name"));
            addressField.setText(getArguments().getString("address"));
            categoryField.setText(getArguments().getString("cat"));
        }

        mapSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LocationProviderActivity.class);
                startActivityForResult(intent, 1240);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels an upload still in flight so its callback does not reach a destroyed fragment;
        // its dialog is closed here, as a cancelled task never reaches onPostExecute.
        if (submitTask != null) {
            submitTask.progressDialog.dismiss();
            submitTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the send action triggers submit; the superclass result is returned for every item.
        if (id == R.id.action_send) {
            submit();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
