/*
 * Shows an update prompt built from the intent extras "Version", "Changes" and "IsForce". An
 * optional prompt ("0") lets the user continue to ActivityHome or tick a box that stores a
 * per-version flag in "RegDetails". A forced prompt hides that box, and its exit button sends the
 * user to the launcher instead. The update button opens the app's store page.
 */
package com.valtevik.kitapsozleri;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtevik.kitapsozleri.Functions.AMLFunctions;

public class ActivityUpdate extends AppCompatActivity {

    Button buttonExit;
    Button buttonUpdate;
    CheckBox checkBoxUpdate;
    TextView textview_changes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initComponents();
    }

    private void initComponents() {
        setContentView(R.layout.activity_updates);
        AMLFunctions.firebasePage(getBaseContext(), this, "Update");

        // The launching intent must carry these extras. isForce is dereferenced with equals()
        // right below, so a missing IsForce fails before the screen is built.
        String version = getIntent().getExtras().getString("Version");
        String changes = getIntent().getExtras().getString("Changes");
        String isForce = getIntent().getExtras().getString("IsForce");

        textview_changes = findViewById(R.id.textview_changes);
        textview_changes.setText(changes);

        buttonExit = findViewById(R.id.button_exit);
        // Only "0" counts as optional. Any other value, not just "1", keeps the layout's default
        // label and makes exit go to the launcher.
        if (isForce.equals("0"))
            buttonExit.setText(getResources().getString(R.string.later));
        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isForce.equals("0")) {
                    Intent intent = new Intent(ActivityUpdate.this, ActivityHome.class);
                    intent.putExtra("checkUpdate", "false");
                    startActivity(intent);
                    finish();
                } else {
                    // Goes to the launcher rather than into the app, so a forced update cannot be
                    // skipped from this button.
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(homeIntent);
                    finish();
                }
            }
        });

        buttonUpdate = findViewById(R.id.button_update);
        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=" + getPackageName())));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + getPackageName())));
                }
            }
        });

        SharedPreferences prefs = getSharedPreferences("RegDetails", MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        checkBoxUpdate = findViewById(R.id.checkbox_update);
        // The box is hidden only for exactly "1". A value such as "2" still shows and wires it,
        // even though exit goes to the launcher.
        if (isForce.equals("1")) {
            checkBoxUpdate.setVisibility(View.INVISIBLE);
        } else {
            checkBoxUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The key is "version" plus the version string; for example, "5.0" gives
                    // "version5.0". Each click writes the current state, so unticking stores false
                    // rather than removing the key.
                    editor.putBoolean("version" + version,
                            checkBoxUpdate.isChecked());
                    editor.commit();
                }
            });
        }
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionBarColor));
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_update));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing the menu and returning true shows an empty menu on this screen.
        menu.clear();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which gives false.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }
}
