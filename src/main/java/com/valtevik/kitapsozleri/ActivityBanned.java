/*
 * Screen shown to a banned user: it displays the reason passed in the "ban_reason" extra and
 * offers only a sign-out button. onCreate prepares a Google sign-in client and a Firebase Realtime
 * Database reference to the current user's node under Constants.TABLE_USERS, keyed by their
 * Firebase ID. Signing out writes a last-online timestamp, ends the Google, Firebase, Facebook and
 * app sessions, sends an empty user ID for this device to the backend, and then replaces this
 * screen with ActivityHome.
 */
package com.valtevik.kitapsozleri;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.Models.UserOnlineStatus;

public class ActivityBanned extends AppCompatActivity {
    AMLFunctions amlFunctions;
    private DatabaseReference mUserDatabase;
    private FirebaseAuth mAuth = null;
    private GoogleSignInClient mSignInClient = null;
    DBFunctions dbFunctions = new DBFunctions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banned);
        // Null when the launching intent did not supply the extra.
        String banReason = getIntent().getStringExtra("ban_reason");
        TextView txt_ban_reason = findViewById(R.id.txt_ban_reason);
        Button btn_sign_out = findViewById(R.id.button_sign_out);
        txt_ban_reason.setText(banReason);
        btn_sign_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityBanned.this.signOut();
            }
        });
        this.amlFunctions = new AMLFunctions();
        // The client is built here only so signOut can end the Google session through it.
        this.mSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile().requestIdToken(getString(R.string.default_web_client_id)).build());
        // Requires Constants.myUserInfo to be set with a Firebase ID; the reference is built up
        // front so signOut can write to it directly. keepSynced(false) leaves this node out of the
        // offline cache kept in sync.
        this.mUserDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_USERS).child(Constants.myUserInfo.getFirebaseID());
        this.mUserDatabase.keepSynced(false);
    }

    private void signOut() {
        this.mAuth = FirebaseAuth.getInstance();
        // The status is written only while a Firebase user is signed in, and before
        // FirebaseAuth.signOut below, after which getCurrentUser would return null.
        if (this.mAuth.getCurrentUser() != null) {
            this.mUserDatabase.child("onlineStatus").setValue(new UserOnlineStatus(System.currentTimeMillis()));
        }
        this.mSignInClient.signOut();
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
        this.amlFunctions.appSignOut(this);
        // Sends an empty user ID for Constants.DEV_ID; the response is ignored.
        updateDeviceInfo("");
        refreshFragment();
    }

    private void updateDeviceInfo(String _userID) {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            String userID;

            public GetDataJSON(String userID) {
                this.userID = userID;
            }

            @Override
            protected String doInBackground(String... params) {
                return ActivityBanned.this.dbFunctions.updateDeviceInfo(Constants.DEV_ID, this.userID);
            }

            @Override
            protected void onPostExecute(String _jsonResultStr) {
            }
        }
        // An empty argument array: the task takes its user ID from the constructor, and
        // onPostExecute does nothing with the result.
        new GetDataJSON(_userID).execute(new String[0]);
    }

    /**
     * Calling finish before startActivity only marks this screen to close, so ActivityHome still
     * starts, and the banned screen does not stay behind it in the back stack.
     */
    public void refreshFragment() {
        Intent refresh = new Intent(this, ActivityHome.class);
        finish();
        startActivity(refresh);
    }
}
