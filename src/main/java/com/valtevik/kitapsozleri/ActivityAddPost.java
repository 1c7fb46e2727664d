/*
 * Screen where the user writes a post and shares it. Tapping the button trims the text and, if it
 * is long enough, calls setPost, which runs a background task that sends the text with the current
 * user's ID through DBFunctions.setNewPost. The input is locked while the request runs, and the
 * screen closes whether it succeeds or fails. A caller that started it for a result gets code 99
 * only on success.
 */
package com.valtevik.kitapsozleri;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;

public class ActivityAddPost extends AppCompatActivity {
    /**
     * Holds this activity so the background task can finish it.
     */
    Activity activity;
    Button btnShare;
    EditText txtPost;
    DBFunctions dbFunctions = new DBFunctions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_post);
        this.btnShare = findViewById(R.id.button_share);
        this.txtPost = findViewById(R.id.txt_add_post);
        this.activity = this;
        this.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String postText = ActivityAddPost.this.txtPost.getText().toString().trim();
                // Length is checked after trimming, so padding spaces do not count: "hello" (5
                // characters) is rejected with a toast, while "hello!" (6) is sent.
                if (postText.length() <= 5) {
                    Toast.makeText(ActivityAddPost.this.getApplicationContext(), ActivityAddPost.this.getResources().getString(R.string.short_post), Toast.LENGTH_SHORT).show();
                } else {
                    ActivityAddPost.this.setPost(postText);
                }
            }
        });
    }

    /**
     * Each call builds a new local AsyncTask that captures _postText and runs it once.
     */
    public void setPost(final String _postText) {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            String postText;

            public GetDataJSON() {
                this.postText = _postText;
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs off the UI thread and reads Constants.myUserInfo at that moment, so it must
                // already be set, or getUserID throws.
                return ActivityAddPost.this.dbFunctions.setNewPost(Constants.myUserInfo.getUserID(), this.postText);
            }

            @Override
            protected void onPostExecute(String _jsonResultStr) {
                // An empty response (no answer from the server) or one containing "error" counts
                // as a failure. Otherwise the caller gets result code 99 with the extra "ok" set
                // to "success".
                if (!_jsonResultStr.isEmpty() && !_jsonResultStr.contains("error")) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("ok", "success");
                    ActivityAddPost.this.setResult(99, returnIntent);
                    ActivityAddPost.this.activity.finish();
                    return;
                }
                Toast.makeText(ActivityAddPost.this.getApplicationContext(), ActivityAddPost.this.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                ActivityAddPost.this.activity.finish();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Disabling both before the request starts stops a second tap from sending the
                // post twice; they are never enabled again because both outcomes finish the
                // activity.
                ActivityAddPost.this.btnShare.setEnabled(false);
                ActivityAddPost.this.txtPost.setEnabled(false);
            }
        }
        // No parameters are passed; the task uses the captured text instead.
        new GetDataJSON().execute();
    }
}
