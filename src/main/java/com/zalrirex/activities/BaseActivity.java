/*
 * Base for the app's screens. onCreate relaxes StrictMode so network calls can run on the UI
 * thread, and it restores the signed-in user into Constants.user. Subclasses call
 * toolBarInitialize after setContentView, then setBackButton. toolBarInitialize builds the toolbar
 * and a navigation drawer whose items open search, company creation, sharing, feedback, a job
 * dialog, profile screens and logout. onResume and onBackPressed use the drawer built there.
 * Logout calls the server synchronously and clears stored credentials only when the server answers
 * 200.
 */
package com.zalrirex.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrirex.Constants;
import com.zalrirex.R;
import com.zalrirex.activities.login.LogInActivity;
import com.zalrirex.activities.profil.EditProfileActivity;
import com.zalrirex.activities.profil.MyProfileActivity;
import com.zalrirex.activities.spot.CreateCompanyActivity;
import com.zalrirex.fragments.JobDialogFragment;
import com.zalrirex.rest.client.JsonClient;
import com.zalrirex.utils.SPrefs;
import com.zalrirex.utils.Utils;
import com.mikepenz.iconics.typeface.FontAwesome;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

public class BaseActivity extends ActionBarActivity {

    /**
     * Stays null until toolBarInitialize builds the drawer; onResume's empty catch absorbs the
     * NullPointerException this gives before then.
     */
    private Drawer.Result drawerResult = null;
    /**
     * Preferences file whose email and password entries are blanked on logout, in addition to what
     * SPrefs.clearSPrefs clears.
     */
    private final String APP_PREFERENCES = "SpotSettings";
    private final String USER_EMAIL = "user_email";
    private final String USER_PASSWORD = "user_password";
    private SharedPreferences spotPreferences;
    private SharedPreferences.Editor ed;
    /**
     * One intent field shared by every navigation branch; each branch overwrites it before
     * starting its activity.
     */
    private Intent i;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //network in UI-thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        // permitAll lifts the main-thread network check, which is what lets the drawer's logout
        // call JsonClient.logOut directly inside the click listener.
        StrictMode.setThreadPolicy(policy);
        // After the process was restarted the user is gone from memory; the stored login brings
        // it back before the drawer header and the requests read it.
        if (Constants.user == null) {
            Constants.user = SPrefs.restoreLoginState(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The names may have been changed in EditProfileActivity since the drawer header was set.
        try {
            ((TextView) drawerResult.getHeader().findViewById(R.id.textViewUserName)).setText(Constants.user.getFirstName() + " " + Constants.user.getLastName());
        } catch (NullPointerException e) {
        }
    }


    /**
     * Must run after setContentView so findViewById can find the toolbar. The whole body sits in a
     * NullPointerException catch, so a missing toolbar or user leaves the screen without a drawer
     * or header text.
     */
    public void toolBarInitialize(int toolBarId) {
        try {
            Toolbar toolbar = (Toolbar) findViewById(toolBarId);
            toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
            toolbar.setSubtitleTextColor(getResources().getColor(android.R.color.white));
            setSupportActionBar(toolbar);
            // The up arrow is enabled here; setBackButton later swaps in its own indicator and
            // click handling.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // The order of addDrawerItems fixes the positions that the click listener switches on.
            drawerResult = new Drawer()
                    .withActivity(this)
                    .withToolbar(toolbar)
                    .withActionBarDrawerToggle(true)
                    .withHeader(R.layout.drawer_header
                    )
                    .addDrawerItems(
                            new PrimaryDrawerItem().withName(R.string.drawer_item_search).withIcon(FontAwesome.Icon.faw_search),
                            new PrimaryDrawerItem().withName(R.string.drawer_item_add_company).withIcon(getResources().getDrawable(R.drawable.ic_add_company_side_menu)),
                            new PrimaryDrawerItem().withName(R.string.drawer_item_share).withIcon(FontAwesome.Icon.faw_share),
                            new PrimaryDrawerItem().withName(R.string.drawer_item_feedback).withIcon(FontAwesome.Icon.faw_envelope_o),
                            new PrimaryDrawerItem().withName(R.string.drawer_item_job).withIcon(FontAwesome.Icon.faw_file_text_o),
                            new SectionDrawerItem().withName(R.string.drawer_item_user_profile),
                            new SecondaryDrawerItem().withName(R.string.drawer_item_edit_reviews).withIcon(FontAwesome.Icon.faw_edit),
                            new SecondaryDrawerItem().withName(R.string.drawer_item_edit_profile).withIcon(FontAwesome.Icon.faw_user),
                            new SecondaryDrawerItem().withName(R.string.drawer_item_log_out).withIcon(FontAwesome.Icon.faw_sign_out)
                    )
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {

                            // Positions count every item, including the section header. Index 5 is
                            // the "user profile" section and has no case. "Edit reviews" is the
                            // seventh item, so it gets 6; logout, the ninth, gets 8. Inserting or
                            // reordering an item shifts every later case.
                            switch (position) {
                                //Logic for MainActivity ("Search" item on drawer)

                                case 0:
                                    i = new Intent(getBaseContext(), MainActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    // The static flag is set before the intent starts;
                                    // REORDER_TO_FRONT brings an existing MainActivity instance
                                    // forward instead of stacking a new one.
                                    MainActivity.search_tag = "1";
                                    startActivity(i);
                                    break;
                                case 1:
                                    addCompany();
                                    break;
                                case 2:
                                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "Hey, I encourage you to check out Dockfinder. It's a huge database of shippers and receivers in trucking industry. You can review companies and read reviews from other people. Helpful details about locations (overnight parking, lumper service, waiting time, service policy) allow efficient trip planning. App available for both Android and iOS devices. Here is the website - dockfinder.example");
                                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                                    break;
                                case 3:
                                    i = new Intent(getBaseContext(), FeedbackActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(i);
                                    break;
                                case 4:
                                    // The job dialog is shown over the current screen under the
                                    // tag "dlg1" rather than opening an activity.
                                    DialogFragment searchDialog = new JobDialogFragment();
                                    searchDialog.show(getSupportFragmentManager(), "dlg1");
                                    break;
                                case 6:
                                    i = new Intent(getBaseContext(), MyProfileActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    // The "edit reviews" item opens MyProfileActivity for the
                                    // signed-in user's own id; this needs Constants.user to be
                                    // set.
                                    i.putExtra("userId", Constants.user.getId());
                                    startActivity(i);
                                    break;
                                case 7:
                                    i = new Intent(getBaseContext(), EditProfileActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(i);
                                    break;
                                case 8:
                                    // Offline, logout is refused outright, so no request is made
                                    // and nothing local is cleared.
                                    if (!Utils.checkConnectionOnClickButton(getApplicationContext())) {
                                        Toast.makeText(getApplicationContext(), "You can't do this right now. Check your internet connection", Toast.LENGTH_LONG).show();
                                    } else {
                                        // This request blocks the UI thread. Only a 200 reply
                                        // clears local state and returns to login. Any other code
                                        // is only logged, and the user stays signed in on this
                                        // screen.
                                        int code = JsonClient.logOut();
                                        if (code == 200) {
                                            SPrefs.clearSPrefs(getBaseContext());
                                            spotPreferences = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
                                            ed = spotPreferences.edit();
                                            // The credentials are overwritten with empty strings
                                            // rather than removed, so both keys stay present in
                                            // SpotSettings.
                                            ed.putString(USER_EMAIL, "");
                                            ed.putString(USER_PASSWORD, "");
                                            ed.commit();
                                            i = new Intent(getBaseContext(), LogInActivity.class);
                                            // CLEAR_TOP removes any activities above an existing
                                            // LogInActivity in the task, and finish() closes this
                                            // screen, so Back does not lead into a signed-in
                                            // screen.
                                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                            finish();
                                        } else {
                                            Log.d("ProfileActivity", "Error " + code + " while logout");
                                        }
                                    }
                                    break;
                                default:
                            }
                        }
                    })
                    .build();

            // Setting user name and email
            TextView textViewUserName = (TextView) findViewById(R.id.textViewUserName);
            try {
                textViewUserName.setText(Constants.user.getFirstName() + " " + Constants.user.getLastName());
            } catch (NullPointerException e) {
            }


            TextView textViewUserEmail = (TextView) findViewById(R.id.textViewUserEmail);
            // The email line has no catch of its own; a null user jumps to the outer catch, and
            // since this is the last statement nothing else is skipped.
            textViewUserEmail.setText(Constants.user.getEmail());

        } catch (NullPointerException e) {
        }
    }

    private boolean isDeliveriesEnabled(String assetId) {
        return !assetId.equals("") ? true : false;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawerResult.isDrawerOpen()) {
            drawerResult.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * No intent flags are set, so each call starts a fresh CreateCompanyActivity on top of the
     * current screen.
     */
    public void addCompany() {
        i = new Intent(getBaseContext(), CreateCompanyActivity.class);
        startActivity(i);
    }

    public void setBackButton() {
        // Set back button for actionbar
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // getSupportActionBar returns the toolbar set in toolBarInitialize, so this must run after
        // it.
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        // Replacing the toolbar's navigation listener makes its left icon act as Back instead of
        // toggling the drawer; onBackPressed still closes an open drawer first.
        Toolbar actionbar = (Toolbar) findViewById(R.id.toolbar);
        if (actionbar != null) {
            actionbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    public void showToastMessage(String title) {
        Toast.makeText(this, title, Toast.LENGTH_LONG).show();
    }
}
