/*
 * Sends this device's refreshed messaging token to the app's server. When the token refreshes, the
 * current token is read and the service saves a language code of "tr" or "en" into the shared
 * Constants.LANGUAGE. It then creates the DBFunctions instance and starts a background AsyncTask
 * that posts the token with device, country, user and Firebase ids. The order matters, because
 * that task reads the dbFunctions field and must run after it is set.
 */
package com.valtevik.kitapsozleri.GCM2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;

import java.util.Locale;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";
    DBFunctions dbFunctions;
    Context context;

    @Override
    public void onTokenRefresh() {

        //Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //Send the Instance ID token to the app server.
        sendRegistrationToServer(refreshedToken);

    }

    private void sendRegistrationToServer(String token) {

        //get language

        context = getBaseContext();

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // With no saved choice, the device locale's language code is used instead.
        String language = preference.getString(SELECTED_LANGUAGE,  Locale.getDefault().getLanguage());

        // Any value containing "tr" after trimming and lowercasing selects Turkish; for example "
        // TR" gives "tr" and "de" gives "en".
        if (language.trim().toLowerCase().contains("tr")){

            Constants.LANGUAGE = "tr";

        }

        else {

            Constants.LANGUAGE = "en";

        }

        // This has to be assigned before setDeviceInfo, since the background task dereferences
        // this field.
        dbFunctions = new DBFunctions();

        setDeviceInfo(token);

    }


    public void setDeviceInfo(String token){

        class GetDataJSON extends AsyncTask<String, Void, String> {

            public GetDataJSON(){}

            @Override
            protected void onPostExecute(String mresult){

            }



            @Override
            protected String doInBackground(String... params) {
                // This runs off the main thread and ignores params; the server's reply string
                // reaches onPostExecute, which does nothing with it.
                return dbFunctions.setDeviceInfo(Constants.DEV_ID, token, AMLFunctions.getUserCountry(getBaseContext()), Constants.myUserInfo.getUserID(), AMLFunctions.getFirebaseID() );
            }
        }

        new GetDataJSON().execute();
    }
}
