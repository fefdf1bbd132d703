/*
 * Hosts one information screen chosen by the int extra "ilik". onCreate reads the extra, and
 * createFragment sets the matching action bar title and builds the fragment. That fragment is then
 * placed into the container with a fragment transaction.
 */
package com.jalvetor.mymap.ui.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.jalvetor.mymap.R;
import com.jalvetor.mymap.library.template.ToolbarBaseActivity;

import unnamed.AboutFragment;
import unnamed.ContributeFragment;
import unnamed.FeedbackFragment;
import unnamed.HelpFragment;

/**
 * Information & Settings
 */
public class InformationActivity extends ToolbarBaseActivity {

    /**
     * Selections 0, 4 and 5 map to HelpFragment pages 0, 1 and 2, while 1 is feedback and 2 is
     * contribute. Selection 3 and any unlisted value fall to About. A NullPointerException thrown
     * during the choice is caught, and the method then returns whatever fragment was assigned
     * before it, possibly null.
     */
    private Fragment createFragment(int currentMenuSelection){
        Fragment fragment = null;
        try{
            switch (currentMenuSelection){
                case 0:
                    setActionBarTitle("Help");
                    fragment =  HelpFragment.newInstance(0);
                    break;
                case 1:
                    setActionBarTitle("Feedback");
                    fragment =  new FeedbackFragment();
                    break;
                case 2:
                    setActionBarTitle("Contribute");
                    // The poiData string array is forwarded only when the intent carries it;
                    // otherwise ContributeFragment receives null.
                    fragment = ContributeFragment.newInstance(getIntent().hasExtra("poiData") ? getIntent().getStringArrayExtra("poiData") : null);
                    break;
                case 4:
                    setActionBarTitle("Copyright & Licence");
                    fragment = HelpFragment.newInstance(1);
                    break;
                case 5:
                    setActionBarTitle("Privacy Policy");
                    fragment = HelpFragment.newInstance(2);
                    break;
                default:
                    setActionBarTitle("About My Map");
                    getSupportActionBar().setIcon(R.drawable.ic_action_house_holo_dark);
                    fragment = new AboutFragment();
            }
        }catch(NullPointerException e){}

        return fragment;
    }

    @Override
    public String getToolbarTitle() {
        return "Settings";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getFragmentManager();

        // A missing extra defaults to 0, which opens the Help screen.
        int selectedList = getIntent().getIntExtra("ilik",0);

        // Replace it into the main fragment area using a fragment transaction
        fragmentManager.beginTransaction().replace(R.id.container, createFragment(selectedList)).commit();
    }
}
