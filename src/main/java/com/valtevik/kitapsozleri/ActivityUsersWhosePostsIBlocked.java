/*
 * Hosts FragmentUsersPostsBlocked in R.id.container and starts one background request through
 * DBFunctions.getPostsBlockedUsers, using Constants.myUserInfo's user ID. The reply string comes
 * back to the main thread, where it is parsed as a JSON object.
 */
package com.valtevik.kitapsozleri;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.Fragments.FragmentUsersPostsBlocked;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUsersWhosePostsIBlocked extends AppCompatActivity  {

    DBFunctions dbFunctions = new DBFunctions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for the first page, offset 0 and count 10. The task is only queued here, so its
        // result always arrives after onCreate returns.
        getUserIBlocked(0,10);
        setContentView(R.layout.activity_users_whose_posts_i_blocked);
        // Adding the fragment only on a fresh start avoids a second copy after a configuration
        // change, when the fragment manager restores the existing one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.container, new FragmentUsersPostsBlocked()).commit();
    }


    public void getUserIBlocked(int from, int count){

        // A local class, so doInBackground can reach the outer dbFunctions. from and count are
        // copied into fields because the task runs later.
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from;
            int count;
            public GetDataJSON(int from,int count) {
                this.from = from;
                this.count = count;
            }

            @Override
            protected String doInBackground(String... params) {
                return dbFunctions.getPostsBlockedUsers(from,count, Constants.myUserInfo.getUserID() );
            }

            @Override
            protected void onPostExecute(String result) {
                // Null and empty replies are ignored. A reply that is not a JSON object is caught
                // here, and its stack trace is printed.
                if (result != null){
                    if (!result.isEmpty()) {
                        try{
                            JSONObject jsonObject = new JSONObject(result);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
        new GetDataJSON(from, count).execute();
    }

}
