/*
 * Builds an about screen: onCreateView inflates the layout, sets the title typeface and the
 * version text, and keeps the views in fields, then onViewCreated attaches click handlers to some
 * of them. The handlers depend on that order, since the fields are only filled once onCreateView
 * has run. Taps open the privacy page in another activity, the app's store listing, the website in
 * a browser, or a share chooser with a text message.
 */
package unnamed;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvetor.mymap.R;
import com.jalvetor.mymap.ui.activity.InformationActivity;

public class AboutFragment extends Fragment
{
    TextView titleText;
    TextView versionText ;
    TextView descriptionText ;
    TextView rateText ;
    TextView websiteText ;
    TextView shareText ;
    TextView copyrightText ;
    TextView privacyText;
    LinearLayout websiteLayout ;
    LinearLayout rateLayout ;
    LinearLayout shareLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View v= inflater.inflate(R.layout.fragment_about, container, false);
        titleText = (TextView) v.findViewById(R.id.splash_app_title);
        // The typeface is read from the app's assets on every call, so each new view loads it
        // again.
        titleText.setTypeface(AppUtils.loadTypeface(getActivity()));

        versionText = (TextView) v.findViewById(R.id.app_version);
        versionText.setText("ver 2.0");

        descriptionText = (TextView) v.findViewById(R.id.about_description);
        rateText= (TextView) v.findViewById(R.id.rateText);
        websiteText = (TextView) v.findViewById(R.id.webisteText);
        shareText = (TextView) v.findViewById(R.id.shareText);
        copyrightText = (TextView) v.findViewById(R.id.app_copyright);
        privacyText =(TextView) v.findViewById(R.id.privacyPolicy);


        websiteLayout = (LinearLayout) v.findViewById(R.id.about_website);
        rateLayout = (LinearLayout) v.findViewById(R.id.about_google_rate);
        shareLayout = (LinearLayout) v.findViewById(R.id.about_share_friends);

        return v;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intent=new Intent(getActivity(), InformationActivity.class);
                intent.putExtra("ilik",5);
                startActivity(intent);
            }
        });

        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Uri uri = Uri.parse("market://details?id=" +getActivity().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                // NO_HISTORY keeps the store screen off the back stack once it is left, and
                // NEW_DOCUMENT with MULTIPLE_TASK opens it as its own document task rather than
                // inside this app's task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {

                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                }
            }
        });


        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.offline-atlas.example"));
                startActivity(i);
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT,"Hey,\n\n I'm using this app that gives me offline map of Nepal. Check it out at http://www.offline-atlas.example" );
                share.setType("text/plain");
                // createChooser makes the system always show an app picker titled "Share!", even
                // when one app is set as the default for plain text.
                startActivity(Intent.createChooser(share, "Share!"));
            }
        });



    }
}
