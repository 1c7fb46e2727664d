/*
 * Shows and changes the user's message restriction setting, one of three radio choices that are
 * read from and sent to DBFunctions as the strings "0", "1" and "2". GetMessageSettings reads the
 * stored value in the background, hides the loading panel and checks the matching button. Each
 * later change of the checked button starts SetMessageRestriction with the new value, and any
 * reply other than "ok" shows an error toast.
 */
package com.valtevik.kitapsozleri;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;

public class ActivityMessageSettings extends AppCompatActivity {

    DBFunctions dbFunctions = new DBFunctions();
    RadioGroup rG;
    RadioButton rb1, rb2, rb3;
    private RelativeLayout loadingLayout;
    EditText txtPost;
    Button btnShare;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_message_settings);

        activity = this;

        rG = findViewById(R.id.rg_message);
        rb1 = findViewById( R.id.rb_1 );
        rb2 = findViewById( R.id.rb_2 );
        rb3 = findViewById( R.id.rb_3 );
        loadingLayout = findViewById(R.id.loadingPanel);

        // A one-element array lets the listener update the chosen value, because a local variable
        // captured by the anonymous class has to be effectively final.
        final String[] type = new String[1];

        rG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps rb_1, rb_2 and rb_3 to "0", "1" and "2"; any other id leaves the earlier
                // value in type[0].
                switch(checkedId){
                    case R.id.rb_1:
                        type[0] = "0";
                        break;
                    case R.id.rb_2:
                        type[0] = "1";
                        break;
                    case R.id.rb_3:
                        type[0] = "2";
                        break;
                }
                // Sends on every change, including the change fired when GetMessageSettings checks
                // the stored button, so the loaded value is also written back once.
                new SetMessageRestriction( type[0] ).execute();
            }
        });
        new GetMessageSettings().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:  // Respond to the action bar's Up/Home button
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class GetMessageSettings extends AsyncTask< String, Void, String > {

        String result;

        private GetMessageSettings() {
        }

        protected String doInBackground(String... urls) {

            result = dbFunctions.getMessageSettings( Constants.myUserInfo.getUserID() );

            return result;
        }

        protected void onPostExecute(String result) {

            loadingLayout.setVisibility(View.GONE);
            // Trimmed so that whitespace around the digit does not stop a match; a value other
            // than 0, 1 or 2 leaves no button checked and sends nothing.
            result = result.trim();
            switch ( result ){
                case "0":
                    rb1.setChecked( true );
                    break;
                case "1":
                    rb2.setChecked( true );
                    break;
                case "2":
                    rb3.setChecked( true );
                    break;
            }
        }
    }

    private class SetMessageRestriction extends AsyncTask< String, Void, String > {

        String result;
        String type;

        public SetMessageRestriction(String type){
            this.type = type;
        }

        protected String doInBackground(String... urls) {

            result = dbFunctions.setMessageRestriction( Constants.myUserInfo.getUserID(), type );

            return result;
        }

        protected void onPostExecute(String result) {

            // Success is silent; any other reply shows the generic error toast.
            if(result.equals( "ok" )){

            }else{
                Toast.makeText( activity, getString( R.string.error ), Toast.LENGTH_SHORT ).show();
            }
        }
    }
}
