/*
 * Drives InformationActivity through each page selected by its ilik extra: web pages for help,
 * licence and privacy, the about page's links, and the feedback and contribution forms, plus the
 * map picker the contribution form opens. Form tests fill fields by id, press the send menu item,
 * and read back the error labels and the latest toast or dialog title. They also check either what
 * the local backend received or the contributions stored for later sending. online switches the
 * shadow connectivity, so each form is tried with and without a network, and every test starts
 * from an initialised database and app folder.
 */
package com.jalvetor.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalvetor.mymap.ui.activity.InformationActivity;
import com.jalvetor.mymap.ui.activity.secondary.LocationProviderActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;
import unnamed.Category;
import unnamed.Contribution;
import unnamed.DbHelper;
import unnamed.ModelRegistry;
import unnamed.Poi;
import unnamed.SelectedLocation;
import unnamed.StorageUtils;

public class InformationTest extends AppTest {
    /**
     * The tests delete these files before posting and read them afterwards, so they hold only what
     * the current test's post delivered.
     */
    private static final File FEEDBACK = new File(BACKEND, "received/feedback.txt");
    private static final File CONTRIBUTION = new File(BACKEND, "received/contribution.txt");

    /** What the app's start leaves behind: its database and its folder. */
    @Before
    public void appStarted() {
        DbHelper.getInstance(app).initDatabase();
        StorageUtils.createAppDirectory();
    }

    /** InformationActivity as the drawer, settings or a place sheet start it. */
    private InformationActivity open(int ilik, String[] poiData) {
        // ilik picks the page: 0 help, 1 feedback, 2 contribute, 3 about, 4 licence, 5 privacy, as
        // the tests below use it.
        Intent intent = new Intent(app, InformationActivity.class).putExtra("ilik", ilik);
        // poiData holds id, name, address, category and 'lat,lon', in the order the contribution
        // form prefills from.
        if (poiData != null) intent.putExtra("poiData", poiData);
        return Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
    }

    private void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; otherwise a connected Wi-Fi network is reported.
        shadowOf(cm).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void fill(Activity a, int[] ids, String... values) {
        // There must be at least as many values as ids; any extra values are ignored.
        for (int i = 0; i < ids.length; i++) ((TextView) a.findViewById(ids[i])).setText(values[i]);
    }

    private static final int[] FEEDBACK_FIELDS = {R.id.feedback_username, R.id.feedback_email, R.id.feedback_subject, R.id.feedback_message};
    private static final int[] FEEDBACK_ERRORS = {R.id.feedback_username_error, R.id.feedback_email_error, R.id.feedback_title_error};
    private static final int[] CONTRIBUTE_FIELDS = {R.id.contribute_username, R.id.contribute_email, R.id.contribute_poi,
            R.id.contribute_address, R.id.contribute_category};
    private static final int[] CONTRIBUTE_ERRORS = {R.id.contribute_username_error, R.id.contribute_email_error,
            R.id.contribute_poi_error, R.id.contribute_poia_error, R.id.contribute_poic_error};

    private String errors(Activity a, int[] ids) {
        StringBuilder s = new StringBuilder();
        // A '|' follows each label's text, so three empty labels give "|||" and neighbouring
        // messages never run together.
        for (int id : ids) s.append(text(a, id)).append('|');
        return s.toString();
    }

    private String send(Activity a) {
        // Idling the main looper runs the work the click posted; if this send shows no toast, the
        // text returned is from an earlier one.
        shadowOf(a).clickMenuItem(R.id.action_send);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The title of the latest CustomDialog ("" while another dialog, e.g. a progress dialog, is the latest). */
    private static String dialogTitle() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // A progress dialog or other dialog without the custom title view gives null here, which
        // becomes "".
        TextView title = d == null ? null : (TextView) d.findViewById(R.id.customDialogTitle);
        return title == null ? "" : title.getText().toString();
    }

    private static String read(File f) throws Exception {
        // A missing file reads as "", so a body that was never posted fails the content check
        // instead of throwing.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    @Test
    public void helpLicenceAndPrivacyShowTheirPages() throws Exception {
        // Each case holds the ilik value, the expected action-bar title and the page name under
        // assets/htmls.
        Object[][] cases = {{0, "Help", "help"}, {4, "Copyright & Licence", "licence"}, {5, "Privacy Policy", "privacy"}};
        for (Object[] c : cases) {
            InformationActivity a = open((Integer) c[0], null);
            assertEquals(c[1], a.getSupportActionBar().getTitle());
            WebView web = (WebView) a.findViewById(R.id.webView);
            assertEquals("file:///android_asset/htmls/" + c[2] + ".html", shadowOf(web).getLastLoadedUrl());
            // Also checks that the asset exists and is not empty, since the URL check alone would
            // pass for a missing file.
            assertTrue(app.getAssets().open("htmls/" + c[2] + ".html").available() > 0);
        }
    }

    @Test
    public void aboutShowsVersionAndItsLinks() throws Exception {
        InformationActivity a = open(3, null);
        assertEquals("About My Map", a.getSupportActionBar().getTitle());
        assertEquals("ver 2.0", text(a, R.id.app_version));
        a.findViewById(R.id.privacyPolicy).performClick();
        // The privacy link reopens InformationActivity with ilik 5, which is launched here to
        // check its title.
        Intent privacy = nextStarted();
        assertEquals(5, privacy.getIntExtra("ilik", 0));
        assertEquals("Privacy Policy", ((InformationActivity) launch(privacy)).getSupportActionBar().getTitle());
        a.findViewById(R.id.about_google_rate).performClick();
        assertEquals("market://details?id=com.jalvetor.mymap", nextStarted().getDataString());
        a.findViewById(R.id.about_website).performClick();
        assertEquals("http://www.offline-atlas.example", nextStarted().getDataString());
        a.findViewById(R.id.about_share_friends).performClick();
        // The share button starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent carrying
        // the website link.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.offline-atlas.example"));
    }

    @Test
    public void feedbackIsPostedWithDeviceInfoThenThanksAndClears() throws Exception {
        startBackend();
        FEEDBACK.delete();
        online(true);
        InformationActivity a = open(1, null);
        // The message is left empty and is posted as NA; the body is form-encoded, so spaces
        // become + and @ becomes %40.
        fill(a, FEEDBACK_FIELDS, "Ram Bahadur", "ram@mail.example", "Nice map", "");
        send(a);
        // The post runs off the main thread, so the test waits for the thank-you toast before
        // reading the backend file.
        waitFor(() -> "Feedback sent!\nThankyou Ram Bahadur".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(read(FEEDBACK).startsWith("name=Ram+Bahadur&email=ram%40mail.example&title=Nice+map&message=NA&rate=5&du=NA&dn="));
        // After sending, the name and subject fields are cleared.
        assertEquals("", text(a, R.id.feedback_username) + text(a, R.id.feedback_subject));
    }

    @Test
    public void feedbackValidatesEachFieldAndNeedsConnection() throws Exception {
        online(false);
        InformationActivity a = open(1, null);
        fill(a, FEEDBACK_FIELDS, "Ra", "ram@", "ab", "");
        // Offline, send stops at the connection dialog and sets no field errors, so connectivity
        // is checked before validation.
        send(a);
        assertEquals("Connection problem!", dialogTitle());
        assertEquals("|||", errors(a, FEEDBACK_ERRORS));
        online(true);
        send(a);
        // Online, each short or malformed field gets its own message: the name needs more than 3
        // characters and the title more than 7.
        assertEquals("Your name is incomplete. Must have more than 3 characters.|Incorrect email.|"
                + "Title is incomplete. Must have more than 7 characters|", errors(a, FEEDBACK_ERRORS));
        fill(a, FEEDBACK_FIELDS, "Ram!", "ram@mail", "Map?", "");
        send(a);
        // For the title the special-character message takes the place of the length message:
        // "Map?" is under 8 characters, yet it gets the special-character message.
        assertEquals("Special Characters are not allowed.|Incorrect email.|Special Characters are not allowed.|",
                errors(a, FEEDBACK_ERRORS));
    }

    @Test
    public void contributionIsPostedAsNewPlace() throws Exception {
        startBackend();
        CONTRIBUTION.delete();
        online(true);
        InformationActivity a = open(2, null);
        fill(a, CONTRIBUTE_FIELDS, "Sita", "sita@mail.example", "Yak Cafe", "Thamel", "cafe");
        // Marking the place as new posts pr=A; with no picked location the address gains "(0,0)"
        // and cor is 0,0.
        a.findViewById(R.id.radio_new_poi).performClick();
        send(a);
        waitFor(() -> "Thank you Sita".equals(dialogTitle()));
        // The backend file ends with a newline after the body.
        assertEquals("name=Sita&email=sita%40mail.example&pn=Yak+Cafe&pa=Thamel%280%2C0%29&pc=cafe&pm=NA&pr=A&cor=0%2C0\n",
                read(CONTRIBUTION));
        assertEquals("", text(a, R.id.contribute_poi));
    }

    @Test
    public void contributionFromPlaceSheetIsPrefilledAndStoredOffline() throws Exception {
        online(false);
        // Prefilled from the place-sheet array; offline, the contribution is stored instead of
        // posted, with message NA, rating C and the array's coordinates.
        InformationActivity a = open(2, new String[]{"7", "Garden Cafe", "Kantipath", "cafe", "27.71,85.315"});
        assertEquals("Garden Cafe|Kantipath|cafe", text(a, R.id.contribute_poi) + "|"
                + text(a, R.id.contribute_address) + "|" + text(a, R.id.contribute_category));
        fill(a, new int[]{R.id.contribute_username, R.id.contribute_email}, "Hari", "hari@mail.example");
        // send returns the acknowledgement toast shown when the contribution is kept for later.
        assertEquals("Your contribution has been successfully acknowledged. Thank you fellow mapper!", send(a));
        List<Contribution> stored = ModelRegistry.getInstance(app).getContributionModel().getAll();
        assertEquals(1, stored.size());
        Contribution c = stored.get(0); // what ContributionService sends later
        assertEquals("Hari|Garden Cafe|Kantipath|NA|C|27.71,85.315", c.getName() + "|" + c.getLocName() + "|"
                + c.getLocAddress() + "|" + c.getLocMessage() + "|" + c.getLocRating() + "|" + c.getCoordinates());
    }

    @Test
    public void contributionValidatesEachField() throws Exception {
        online(false);
        InformationActivity a = open(2, null);
        send(a);
        // An empty form yields all five messages, in field order.
        assertEquals("Your name is incomplete. Must have more than 3 characters.|Incorrect email.|Name fields cannot be blank|"
                + "Address of the place is required|Please describe a category for the place|", errors(a, CONTRIBUTE_ERRORS));
        fill(a, CONTRIBUTE_FIELDS, "Sita#", "sita@mail.example", "Cafe!", "Thamel", "cafe");
        send(a);
        // Only the name and place fields, which hold # and !, fail the second round, and nothing
        // is stored while any field fails.
        assertEquals("Special characters not allowed.||Special characters not allowed.|||", errors(a, CONTRIBUTE_ERRORS));
        assertTrue(ModelRegistry.getInstance(app).getContributionModel().getAll().isEmpty());
    }

    @Test
    public void pickerReturnsMapCentreWithAddressIntoTheForm() throws Exception {
        online(false);
        InformationActivity a = open(2, null);
        a.findViewById(R.id.actionSelectOnMap).performClick();
        // The picker is started for a result, so the test builds it from the same intent and later
        // replays its result into the form.
        Intent pick = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(LocationProviderActivity.class.getName(), pick.getComponent().getClassName());
        LocationProviderActivity picker = Robolectric.buildActivity(LocationProviderActivity.class, pick).setup().get();
        SelectedLocation centre = picker.getSelectedPosition();
        assertEquals(27.7045, centre.getLatitude(), 1e-6); // the map file's start position
        assertEquals(85.317, centre.getLongitude(), 1e-6);
        // A place 0.001 degrees north of the centre gives the picker an address near its position.
        ModelRegistry.getInstance(app).getPoiModel().insert(new Poi(9, "Bank", "Durbar Marg, Kathmandu", "NA", "NA", "NA",
                AppUtils.parseLocation((centre.getLatitude() + 0.001) + "," + centre.getLongitude()), 0, 0, new Category(1, "Bank")));
        picker.findViewById(R.id.actionDone).performClick();
        waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The returned name is the part of the address before the comma, while the form's address
        // field receives the full address.
        assertEquals("Durbar Marg", result.getStringExtra("selected_name"));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("Durbar Marg, Kathmandu", text(a, R.id.contribute_address));
        fill(a, new int[]{R.id.contribute_username, R.id.contribute_email, R.id.contribute_poi, R.id.contribute_category},
                "Sita", "sita@mail.example", "Yak Cafe", "cafe");
        send(a);
        // The stored coordinates are the picker's centre, not the nearby place's position.
        assertEquals(centre.getLatitude() + "," + centre.getLongitude(),
                ModelRegistry.getInstance(app).getContributionModel().getAll().get(0).getCoordinates());
    }

    @Test
    public void pickerCancelAndBackReturnNothing() throws Exception {
        Intent pick = new Intent(app, LocationProviderActivity.class);
        // The same intent builds a fresh picker each round: round 0 presses Cancel and round 1
        // presses Back, and both must finish with RESULT_CANCELED and no result intent.
        for (int way = 0; way < 2; way++) {
            LocationProviderActivity picker = Robolectric.buildActivity(LocationProviderActivity.class, pick).setup().get();
            if (way == 0) picker.findViewById(R.id.actionCancel).performClick();
            else picker.onBackPressed();
            assertTrue(picker.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
            assertNull(shadowOf(picker).getResultIntent());
        }
    }
}
