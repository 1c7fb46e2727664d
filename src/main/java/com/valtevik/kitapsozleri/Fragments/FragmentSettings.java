/*
 * Builds a settings screen inside ActivityHome for turning notifications on or off and picking
 * their hour, switching between English and Turkish, choosing a night-mode theme and deleting the
 * account. It also links out to the store, the privacy page, messaging settings, blocked posts,
 * purchases and Instagram. onCreateView wires every control. The notification state and time are
 * read from the server by getStateTask and written back through setStateTask and setNotifTime,
 * each keyed by Constants.DEV_ID. Theme, language and account changes end in refreshFragment,
 * which restarts ActivityHome so the change shows; language changes and account deletion also sign
 * the user out of Firebase, Facebook and the app first.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.valtevik.kitapsozleri.ActivityHome;
import com.valtevik.kitapsozleri.ActivityMessageSettings;
import com.valtevik.kitapsozleri.ActivityPurchase;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.Functions.LocaleHelper;
import com.valtevik.kitapsozleri.Models.UserOnlineStatus;
import com.valtevik.kitapsozleri.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that is also the click listener for the three theme radio buttons, while other controls
 * get anonymous listeners. Views are found once in onCreateView and read later by listeners and
 * AsyncTask callbacks.
 */
public class FragmentSettings extends Fragment implements View.OnClickListener {
    AppCompatActivity activity;
    ActionBar actionBar;
    Activity homeActivity;
    Switch switchNotification;
    Spinner spinnerTime;
    View view;

    /**
     * Every server call for notification state, time, language and account deletion goes through
     * this instance from a background thread.
     */
    DBFunctions dbFunctions = new DBFunctions();
    AMLFunctions amlFunctions = new AMLFunctions();


   private RelativeLayout lyt_delete_account, lytMessaging, lytPostBlocks;
    private RelativeLayout lyt_instagram;
    ArrayAdapter<CharSequence> adapter;
    private RadioButton rbOpen, rbDefault, rbClose;

    private TextView txtLanguage,txtMessageSettings;
    private TextView txtPrivacy;
    private TextView txtPurchase;
    private RelativeLayout lyt_language;
    /**
     * Position in R.array.language_items of the current language, used as the preselected row of
     * the language dialog so that picking it again does nothing.
     */
    private int selectedIndex = -1;
    /**
     * Opened on the "RegDetails" file, the same file onThemeRBClicked writes the theme into and
     * getToken reads from.
     */
    SharedPreferences prefs = null;
    private Tracker mTracker;

    /**
     * Inflates the layout and wires each control. It needs homeActivity already set by onAttach
     * and a host with a support action bar. The network read started here finishes after this
     * method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = getContext().getSharedPreferences("RegDetails", Context.MODE_PRIVATE);
        setHasOptionsMenu(true);
        activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.show();

        AMLFunctions.firebasePage(getContext(), getActivity(), "Settings");
        AMLFunctions.showInterstitialAd(getActivity());


        // homeActivity is set in onAttach, which runs before onCreateView; onResume later replaces
        // the action bar title with title_settings.
        homeActivity.setTitle("Hakkında");

        view = inflater.inflate(R.layout.fragment_settings, container, false);

        spinnerTime = view.findViewById(R.id.spinner_time);

        adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.hours, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTime.setAdapter(adapter);
        // Android reports a selection when the adapter is first laid out and whenever code calls
        // setSelection, so getStateTask restoring the saved hour also sends setNotifTime; each
        // call sends whatever hour is shown at that moment.
        spinnerTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                new setNotifTime().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Stays disabled until the server reports notifications on or the user turns the switch
        // on.
        spinnerTime.setEnabled(false);

        TextView txt = view.findViewById(R.id.txtVersion);
        lytPostBlocks = view.findViewById(R.id.lyt_post_block);

        try {
            // Shows label, version name and version code, e.g. "Name v 2.3 - 45"; the package info
            // is fetched once per field.
            txt.setText(getApplicationName(getContext()) + " v "
                    + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName + " - "
                    + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView txtOyla = view.findViewById(R.id.txt_oyla);
        txtOyla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens a Play Store search for the publisher's apps through the market: scheme.
                intent.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
                startActivity(intent);
            }
        });


        txtPrivacy = view.findViewById(R.id.txt_privacy);
        txtPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.privacy_url)));
                startActivity(intent);
            }
        });

        txtMessageSettings = view.findViewById(R.id.txt_message);
        lytMessaging = view.findViewById(R.id.lyt_messaging);
        txtMessageSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ActivityMessageSettings.class);
                startActivity(intent);
            }
        });

        //region User Viewable
        if (Constants.myUserInfo == null || Constants.myUserInfo.getUserID().equals("")) {
            // Messaging and blocked-post entries need a signed-in user, so a missing user or an
            // empty user ID hides both.
            lytMessaging.setVisibility(View.GONE);
            lytPostBlocks.setVisibility(View.GONE);
        }
        //endregion

        lytPostBlocks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentUsersPostsBlocked fragmentUsersPostsBlocked = new FragmentUsersPostsBlocked();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // add keeps this fragment underneath the new one, and with the back stack entry
                // Back removes the blocked list and shows settings again; commitAllowingStateLoss
                // lets the commit go through even after state has been saved.
                fragmentTransaction.add(R.id.container, fragmentUsersPostsBlocked, "users_posts_blocked");
                fragmentTransaction.addToBackStack("users_posts_blocked");
                fragmentTransaction.commitAllowingStateLoss();
            }
        });



        //region Locale Operations
        final String[] languages = getResources().getStringArray(R.array.language_items);
        // Index 0 is English and 1 is Turkish. This order must match R.array.language_items and
        // the codes passed to changeNotificationLanguage below.
        if (Constants.LANGUAGE.equals("tr")) {
            selectedIndex = 1;
        } else {
            selectedIndex = 0;
        }

        txtLanguage = view.findViewById(R.id.txt_language);
        txtLanguage.setText(languages[selectedIndex]);

        lyt_language = view.findViewById(R.id.lyl_lan);
        lyt_language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.language)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })

                        .setSingleChoiceItems(R.array.language_items, selectedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only a language that differs from selectedIndex starts a change:
                                // with Turkish current (1), tapping row 0 sends "en" while tapping
                                // row 1 just closes. The task restarts the activity, so
                                // selectedIndex needs no update here.
                                if (which == 0 & selectedIndex != 0) {
                                    new changeNotificationLanguage("en").execute();
                                } else if (which == 1 & selectedIndex != 1) {
                                    new changeNotificationLanguage("tr").execute();
                                }
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        });

        //endregion


        txtPurchase = view.findViewById(R.id.txt_puchase);
        txtPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ActivityPurchase.class);
                startActivity(intent);
            }
        });

        // Started before the switch listener is attached, but onPostExecute runs on the main
        // thread after onCreateView returns, so the listener is already in place when the loaded
        // state is applied.
        new getStateTask().execute();

        switchNotification = view.findViewById(R.id.switchNotification);
        // Fires for user taps and also for setChecked calls from getStateTask, so a loaded state
        // of "1" enables the spinner and sends "1" back to the server.
        switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                String state;
                if (b) {
                    spinnerTime.setEnabled(true);
                    state = "1";
                } else {
                    spinnerTime.setEnabled(false);
                    state = "0";
                }

                new setStateTask(state).execute(); // send task to server
            }
        });

        lyt_delete_account = view.findViewById(R.id.lyl_delete_account);
        lyt_delete_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button deletes; the negative button shares this
                        // listener and matches no case.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                deleteAccount();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getResources().getString(R.string.delete_account_question))
                        .setPositiveButton(getResources().getString(R.string.delete), dialogClickListener)
                        .setNegativeButton(getResources().getString(R.string.answer_no_quit), dialogClickListener)
                        .show();

            }
        });


        lyt_instagram = view.findViewById(R.id.lyt_instagram);

        // The Instagram entry is shown only when the app language is Turkish.
        if (!Constants.LANGUAGE.equals("tr")){
            lyt_instagram.setVisibility(View.GONE);
        }


       lyt_instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("http://instagram.com/_u/sample_quotes_app/");
                Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

                // Restricting to the Instagram app opens the profile there; when that app is
                // missing, the catch below opens the same profile as a web link.
                likeIng.setPackage("com.instagram.android");

                try {
                    startActivity(likeIng);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://instagram.com/sample_quotes_app/")));
                }
            }
        });


       // Hide delete account button when no account
        if (Constants.myUserInfo == null || Constants.myUserInfo.getUserID().equals("")){
            lyt_delete_account.setVisibility(View.GONE);
        }


        //region Theme Operations

        rbOpen = view.findViewById(R.id.rb_open);
        rbClose = view.findViewById(R.id.rb_close);
        rbDefault = view.findViewById(R.id.rb_system);
        rbOpen.setOnClickListener(this);
        rbClose.setOnClickListener(this);
        rbDefault.setOnClickListener(this);
        // Values follow AppCompatDelegate night modes: -1 follows the system, 1 is MODE_NIGHT_NO,
        // 2 is MODE_NIGHT_YES. The default 0 matches no case, so no button starts checked.
        int prefTheme = prefs.getInt(Constants.PREF_THEME, 0);

        switch (prefTheme) {
            case -1:
                rbDefault.setChecked(true);
                break;
            case 1:
                rbClose.setChecked(true);
                break;
            case 2:
                rbOpen.setChecked(true);
                break;
        }

        //endregion

        return view;
    }

    /**
     * The three theme buttons are the only views registered with this fragment as listener, so
     * every click here is a theme choice.
     */
    @Override
    public void onClick(View view) {
        onThemeRBClicked(view);
    }

    /**
     * Saves the chosen night mode and applies it, e.g. tapping rb_open stores 2, sets
     * MODE_NIGHT_YES and restarts ActivityHome. A button reported as unchecked leaves prefTheme at
     * 0.
     */
    public void onThemeRBClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        SharedPreferences sp = getContext().getSharedPreferences("RegDetails", Context.MODE_PRIVATE);
        int prefTheme = 0;

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.rb_close:
                prefTheme = checked ? 1 : prefTheme;
                break;

            case R.id.rb_open:
                prefTheme = checked ? 2 : prefTheme;
                break;

            case R.id.rb_system:
                prefTheme = checked ? -1 : prefTheme;
                break;
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(Constants.PREF_THEME, prefTheme);
        editor.apply();

        // setDefaultNightMode applies to the whole process; the restart then recreates the home
        // screen in the new mode.
        AppCompatDelegate.setDefaultNightMode(prefTheme);
        refreshFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be ActivityHome, otherwise this cast throws ClassCastException.
        homeActivity = (ActivityHome) activity;
    }

    /**
     * labelRes is 0 when the manifest label is a literal string rather than a resource, so
     * nonLocalizedLabel is used then; otherwise the resource is resolved for the context's locale.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Returns the "newRegID" entry of RegDetails, or an empty string when none has been stored.
     */
    private String getToken() {
        SharedPreferences pref = getActivity().getBaseContext().getSharedPreferences("RegDetails", Context.MODE_PRIVATE);
        return pref.getString("newRegID", "");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the title on every resume, replacing the one set in onCreateView.
        actionBar.setTitle(getResources().getString(R.string.title_settings));
        actionBar.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes menu items added by the host, so this screen shows none.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Restarts the whole home screen: finishes the host activity and starts a fresh ActivityHome,
     * which is how theme, language and sign-out changes become visible.
     */
    public void refreshFragment() {
        Intent intent = new Intent(getActivity(), ActivityHome.class);
        getActivity().finish();
        startActivity(intent);
    }

    /**
     * Asks the server to delete the account off the main thread. A result containing "ok" is
     * success, exactly "error" shows the error toast, and null, empty or any other text shows
     * nothing.
     */
    public void deleteAccount() {


        class GetDataJSON extends AsyncTask<String, Void, String> {
            public GetDataJSON() {
            }

            @Override
            protected String doInBackground(String... params) {
                return dbFunctions.deleteUserAccount();
            }

            @Override
            protected void onPostExecute(String result) {
                if (!(result == null || result.equals(""))) {
                    if (result.contains("ok")) {
                        Toast.makeText(getContext(), getResources().getString(R.string.delete_account_succes), Toast.LENGTH_SHORT).show();

                        // Clear the user's Firebase profile
                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            DatabaseReference userDatabase;
                            // While still signed in, the user's node under TABLE_USERS is blanked:
                            // image and device token emptied and the name replaced by the
                            // inactive-user label.
                            userDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_USERS).child(AMLFunctions.getFirebaseID());
                            userDatabase.keepSynced(false);
                            userDatabase.child("imageUrl").setValue("");
                            userDatabase.child("deviceToken").setValue("");
                            userDatabase.child("name").setValue(getString(R.string.inactive_user));
                        }

                        // SignOut FB
                        FirebaseAuth.getInstance().signOut();
                        // Together with the Firebase sign-out above, this logs out of Facebook and
                        // the app's own session before the restart.
                        LoginManager.getInstance().logOut();
                        amlFunctions.appSignOut(getContext());

                        // Refresh Fragment
                        refreshFragment();

                    } else if (result.equals("error")) {
                        Toast.makeText(getContext(), getResources().getString(R.string.delete_account_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        new GetDataJSON().execute();
    }

    /**
     * Sends the hour shown in spinnerTime for this device; the reply is not used.
     */
    private class setNotifTime extends AsyncTask<String, Void, String> {
        String result;

        public setNotifTime() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... voids) {
            // The colon is removed before sending, e.g. "08:30" becomes "0830"; getStateTask
            // reverses this when reading.
            result = dbFunctions.setNotifTime(Constants.DEV_ID, spinnerTime.getSelectedItem().toString().replace(":", ""));

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Changes the notification language on the server, then applies the same language locally; the
     * context is taken when the task is built.
     */
    private class changeNotificationLanguage extends AsyncTask<String, Void, String> {
        String result, lang;
        Context context = getContext();

        public changeNotificationLanguage(String lang) {
            this.lang = lang;
        }

        @Override
        protected String doInBackground(String... voids) {
            // Reads the user ID saved for that language under PREF_USERID_PREFIX, a dash and the
            // code, e.g. a key ending in "-tr" for Turkish, and sends it with DEV_ID.
            String userID = amlFunctions.prefGetString(context, Constants.PREF_USERID_PREFIX + "-" + lang);
            result = dbFunctions.changeNotifLanguage(Constants.DEV_ID, userID);

            return result;
        }

        /**
         * Runs whatever the server returned: records the current time as online status, signs out
         * of Firebase, Facebook and the app, stores the new locale and restarts ActivityHome.
         */
        @Override
        protected void onPostExecute(String result) {
            // Firebase Online Status
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                DatabaseReference userDatabase;
                userDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_USERS).child(AMLFunctions.getFirebaseID());
                userDatabase.keepSynced(false);
                userDatabase.child("onlineStatus").setValue(new UserOnlineStatus(System.currentTimeMillis()));
            }
            // SignOut FB
            FirebaseAuth.getInstance().signOut();
            LoginManager.getInstance().logOut();
            amlFunctions.appSignOut(getContext());

            LocaleHelper.setLocale(getActivity(), lang);

            refreshFragment();
        }
    }

    /**
     * Loads the notification switch and hour for this device and applies them to the controls.
     */
    private class getStateTask extends AsyncTask<String, Void, String> {
        String result;

        public getStateTask() {
        }

        @Override
        protected String doInBackground(String... voids) {
            // The reply is only fetched here; parsing happens on the main thread in onPostExecute.
            result = dbFunctions.getNotificationState(Constants.DEV_ID);
            if (result.equals("error")) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Expects a shape like {"State":[{"State":"1","Time":"0830"}]}; only the first
                // element is read, and a parse failure is logged and leaves the controls
                // unchanged.
                JSONArray jsonArray = new JSONObject(result).getJSONArray("State");
                String strState = jsonArray.getJSONObject(0).getString("State");
                String strTime = jsonArray.getJSONObject(0).getString("Time");

                // A time of "" or the text "null" leaves the spinner where it is.
                if (!strTime.equals("") && !strTime.equals("null")) {
                    // Rebuilds the label from four digits, e.g. "0830" gives "08:30", so
                    // getPosition can find that entry in R.array.hours.
                    strTime = strTime.substring(0, 2) + ":" + strTime.substring(2, 4);
                    int spinnerPosition = adapter.getPosition(strTime);
                    spinnerTime.setSelection(spinnerPosition);
                }

                // Only "0" and "1" are handled; any other state leaves the switch unchanged.
                if (strState.equals("0")) {
                    switchNotification.setChecked(false);
                    spinnerTime.setEnabled(false);
                } else if (strState.equals("1")) {
                    // Checking the switch runs its listener, which is what enables the spinner for
                    // this case.
                    switchNotification.setChecked(true);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the "1" or "0" chosen by the switch listener for this device; the reply is not used.
     */
    private class setStateTask extends AsyncTask<String, Void, String> {
        String result, state;

        public setStateTask(String state) {
            this.state = state;
        }

        @Override
        protected String doInBackground(String... voids) {
            result = dbFunctions.setNotificationState(Constants.DEV_ID, state);
            if (result.equals("error")) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
