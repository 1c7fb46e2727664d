/*
 * An AsyncTask that sends one quote, user and type through DBFunctions.setBelonging and reports
 * the outcome as a toast. onPreExecute swaps the given ImageView for the ProgressBar.
 * doInBackground returns "login" for an empty user ID, or otherwise the server reply with newlines
 * removed. onPostExecute maps "ok", "exists" and "login" to messages, then swaps the views back.
 */
package com.valtevik.kitapsozleri.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.ListItems.MainListItem;
import com.valtevik.kitapsozleri.R;

public class SetBelonging extends AsyncTask<String, String, String> {

    private DBFunctions dbFunctions = new DBFunctions();
    private Context context;
    String result;
    String itemType;
    private String quoteID;
    private String userID;
    private String type;
    private ImageView imageView = null;
    private ProgressBar progressBar = null;
    ImageView imgLike;
    MainListItem mainListItem;


    /**
     * Both views are used without null checks in onPreExecute and onPostExecute, so callers must
     * pass real views.
     */
    public SetBelonging(Context context, String quoteID, String userID, String type,
                        ProgressBar progressBar, ImageView imageView) {
        this.context = context;
        this.quoteID = quoteID;
        this.userID = userID;
        this.type = type;
        this.imageView = imageView;
        this.progressBar = progressBar;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        imageView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // An empty user ID returns "login" without any network call.
            if (userID.equals("")){
                result =  "login";
            }else{
                result = dbFunctions.setBelonging(quoteID, userID, type);
                // Newlines are stripped so that a reply such as "ok\n" matches "ok" later. A
                // result of "error" is kept as is and shows no toast.
                if(!result.equals("error")){
                    result = result.replace("\n","");
                }
            }

        }catch (Exception e){
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
        // If an exception was caught, result keeps its earlier value, which is null on a fresh
        // task.
        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        // s is null when the background call threw, which shows no toast.
        if ("ok".equals(s)) {
            Toast.makeText(context, context.getResources().getString(R.string.thanks_feedback), Toast.LENGTH_SHORT).show();

        }else if ("exists".equals(s)) {
            Toast.makeText(context, context.getResources().getString(R.string.already_saved), Toast.LENGTH_SHORT).show();
        }else if ("login".equals(s)) {
            Toast.makeText(context, context.getResources().getString(R.string.please_sign_in), Toast.LENGTH_SHORT).show();
        }
        // The views are restored for every result, including null and unrecognised replies.
        progressBar.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.VISIBLE);


    }

}
