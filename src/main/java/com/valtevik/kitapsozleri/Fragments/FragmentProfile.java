/*
 * Shows the signed-in user's profile as one list: a header of counts fetched from the server,
 * followed by that user's posts, loaded ten at a time as the list scrolls. onCreateView sets up
 * the list, the Facebook and Google sign-in callbacks and the Google client, then calls
 * initComponents. That starts getUserInfoCount, whose result rebuilds myUserInfo and passes a
 * ProfileInfo header to getPosts; page 0 creates the adapter and later pages only append. A
 * successful Google or Facebook sign-in becomes a Firebase credential, then dbSignIn registers the
 * user with the server and restarts ActivityHome. Each server call runs in its own AsyncTask, and
 * its onPostExecute updates the shared fragment fields on the main thread.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.valtevik.kitapsozleri.ActivityAddPost;
import com.valtevik.kitapsozleri.ActivityHome;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.Functions.ProfileAdapter;
import com.valtevik.kitapsozleri.ListItems.PostsListItem;
import com.valtevik.kitapsozleri.Models.ProfileInfo;
import com.valtevik.kitapsozleri.Models.User;
import com.valtevik.kitapsozleri.Models.UserInfo;
import com.valtevik.kitapsozleri.Models.UserOnlineStatus;
import com.valtevik.kitapsozleri.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.app.Activity.RESULT_OK;
import static com.valtevik.kitapsozleri.Functions.Constants.DEV_ID;
import static com.valtevik.kitapsozleri.Functions.Constants.LANGUAGE;
import static com.valtevik.kitapsozleri.Functions.Constants.TABLE_USERS;
import static com.valtevik.kitapsozleri.Functions.Constants.bytesCroppedMain;
import static com.valtevik.kitapsozleri.Functions.Constants.fbImageAfter;
import static com.valtevik.kitapsozleri.Functions.Constants.fbImageBefore;
import static com.valtevik.kitapsozleri.Functions.Constants.myUserInfo;

/**
 * Implements OnConnectionFailedListener so it can be passed to enableAutoManage, and
 * View.OnClickListener, whose onClick reacts only to the Google sign-in button id.
 */
public class FragmentProfile extends Fragment implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {

    /**
     * Set in initComponents, so it is null until onCreateView has run; the sign-in handlers,
     * signOut, the upload result and setUsername all read it.
     */
    private FirebaseAuth mAuth;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Points at this user's node under TABLE_USERS, keyed by the Firebase ID myUserInfo holds when
     * the view is created; signOut, the upload result and setUsername write its onlineStatus,
     * imageUrl and name children.
     */
    private DatabaseReference mUserDatabase;
    private Menu menu;
    private Fragment fragment;
    /**
     * Scroll bookkeeping for paging; pastVisibleItems keeps the last first-visible position that
     * was not 0.
     */
    private int pastVisibleItems, visibleItemCount, totalItemCount;
    private RelativeLayout loadingPanel;

    /**
     * Request code that routes the Google sign-in result in onActivityResult; it must stay
     * distinct from 0, 1, 98 and 99, which that switch also handles.
     */
    private static final int RC_SIGN_IN = 9001;
    private User user;

    /**
     * mailAddress, username and imageURL are filled by the sign-in handlers and read by dbSignIn
     * in its background thread, so they must be set before dbSignIn is called.
     */
    private String mailAddress = "";
    private String username = "";
    private String userID = "";
    private String imageURL = "";

    AppCompatActivity appCompatActivity;
    ActionBar actionBar;
    FloatingActionButton btnAddPost;
    View view;
    public FragmentActivity activity;
    ProgressDialog progressDialog;
    Bitmap bitmap;
    TextView txtExist;
    private RecyclerView rvPosts;
    public TextView txtUserName;
    /**
     * Static, so every instance shares one value; onCreateView sets it to 2 when signed out and 3
     * when signed in.
     */
    static int NUM_ITEMS = 3;
    //--------------Profil bilgilerimi için---------------
    Context context;
    /**
     * Counts are kept as the raw strings from the server JSON and passed unchanged into the
     * ProfileInfo header.
     */
    String commentCount, followersCount, followingCount, authorsCount, quotesCount, booksCount, addQuotesCount, postsCount, favPostsCount;
    String bioBookID;
    AMLFunctions amlFunctions;
    DBFunctions dbFunctions = new DBFunctions();
    SharedPreferences prefs = null;
    String newUserName = "";
    /**
     * These bio fields stay empty strings in this fragment and go into the header as they are.
     */
    String txtBioQuote = "", txtBioQuoteID = "", txtBioBook = "", txtBioBookID = "";
    //----------------------------------------------------
    //------------------Postlar için---------------------
    private boolean loading = true;
    /**
     * Zero-based page index; getPosts turns it into a server offset of page * 10.
     */
    private int page = 0;
    String firebaseID = "";
    /**
     * The same list instance is given to the adapter on page 0, and later pages are appended to
     * it, so the adapter sees new posts without being rebuilt.
     */
    List<PostsListItem> listPosts = new ArrayList<>();
    LinearLayoutManager linearLayoutManager;
    CallbackManager callbackManager;
    /**
     * Set by getPosts when the last page has arrived, so the adapter's loading row is switched
     * off.
     */
    private boolean hide_loader = false;
    FragmentProfile fragmentProfile = this;
    ProfileAdapter adapterProfile;
    //----------------------------------------------------

    public FragmentProfile() {
        // Enables the options menu from construction, so onCreateOptionsMenu is called even before
        // the view exists.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        // The cast requires the host to be an AppCompatActivity; the action bar is shown again
        // every time this view is created.
        appCompatActivity = ((AppCompatActivity) getActivity());
        actionBar = appCompatActivity.getSupportActionBar();
        actionBar.show();
        AMLFunctions.showInterstitialAd(getActivity());
        view = inflater.inflate(R.layout.fragment_profile, container, false);

        setHasOptionsMenu(true);

        // The reference is fixed by the Firebase ID at view-creation time; a later sign-in only
        // reaches a new ID after refreshFragment rebuilds the screen.
        mUserDatabase = FirebaseDatabase.getInstance().getReference().child(TABLE_USERS).child(myUserInfo.getFirebaseID());
        mUserDatabase.keepSynced(false);

        rvPosts = view.findViewById(R.id.rv_posts);
        btnAddPost = view.findViewById(R.id.button_add_post);
        // Paging state is reset here because the fragment object can outlive its view; a stale
        // page would make getPosts append instead of creating the adapter.
        page = 0;
        listPosts = new ArrayList<>();
        listPosts.clear();
        linearLayoutManager = new LinearLayoutManager(context);
        rvPosts.setLayoutManager(linearLayoutManager);
        rvPosts.setHasFixedSize(true);
        // Cleared so that only the page-0 branch of getPosts builds a new adapter for this view.
        adapterProfile = null;
        loadingPanel = view.findViewById(R.id.loadingPanel);
        // On each scroll, asks for the next page once the visible rows reach the end. Example: 5
        // visible children, first visible position 16 and 21 items in total give 5 + 16 >= 21, so
        // page becomes 1 and getPosts is called. loading is cleared first, so later scroll events
        // send no duplicate request before the reply.
        rvPosts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = linearLayoutManager.getChildCount();
                totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItem = (linearLayoutManager).findFirstVisibleItemPosition();

                // A first position of 0 leaves the stored value unchanged, so the sum is computed
                // with the previous nonzero position.
                if (firstVisibleItem != 0)
                    pastVisibleItems = firstVisibleItem;
                if (loading) {
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        loading = false;
                        page++;
                        getPosts(null, page);
                    }
                }
            }
        });
        btnAddPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty user ID marks a signed-out user. Request code 99 pairs with case 99 in
                // onActivityResult, which reloads only if the started activity returns result code
                // 99.
                if (myUserInfo.getUserID().equals(""))
                    Toast.makeText(context, R.string.signup_to_add_post, Toast.LENGTH_LONG).show();
                else {
                    Intent intent = new Intent(getContext(), ActivityAddPost.class);
                    startActivityForResult(intent, 99);
                }
            }
        });

        fragment = this;
        // The item count follows sign-in state: 2 without a user ID, 3 with one.
        if (myUserInfo.getUserID().equals(""))
            NUM_ITEMS = 2;
        else
            NUM_ITEMS = 3;

        AMLFunctions.firebasePage(context, getActivity(), "Profile");

        //--------------Google Giriş için----------------
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A successful Facebook login continues through Firebase; cancel and error
                        // are ignored and leave the fragment unchanged.
                        handleFacebookSignInResult(loginResult.getAccessToken());
                        Log.d("facebook", "facebook:onSuccess:" + loginResult);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                    }
                });
        // The ID token is requested with the web client ID because handleGoogleSignInResult needs
        // it to build the Firebase Google credential.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken(getString(R.string.default_web_client_id))
                .build();
        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        if (mGoogleApiClient == null)
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .enableAutoManage(getActivity(), this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        //-----------------------------------------------
        initComponents();

        return view;
    }

    /**
     * Called from onCreateView and again after reload results. It starts the counts request, which
     * chains into getPosts with the current page, so callers set page to 0 first. mAuth is
     * assigned after the task starts, but the task's onPostExecute runs later on the main thread,
     * by which time mAuth is set.
     */
    private void initComponents() {
        amlFunctions = new AMLFunctions();
        prefs = getContext().getSharedPreferences("RegDetails", Context.MODE_PRIVATE);
        getUserInfoCount();

        mAuth = FirebaseAuth.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * clear() removes items added by the activity or other fragments, so only menu_profile shows;
     * logout and chat are hidden when the user ID is empty.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_profile, menu);
        this.menu = menu;
        if (myUserInfo.getUserID().equals(""))
            menu.findItem(R.id.action_logout).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(!myUserInfo.getUserID().equals(""));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_logout:
                // Both dialog buttons share this listener and tell themselves apart by which; only
                // the positive button signs out.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                signOut();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The question ends with the current user name taken from myUserInfo when the item
                // is tapped.
                builder.setMessage(getResources().getString(R.string.quit_quoestion) + " " + myUserInfo.getUserName() + " ?").setPositiveButton(getResources().getString(R.string.answer_yes_quit), dialogClickListener)
                        .setNegativeButton(getResources().getString(R.string.answer_no_quit), dialogClickListener).show();
                break;
            case R.id.action_chat:
                // Chats and settings are added on top of the container with back-stack entries, so
                // Back returns to this profile.
                FragmentChats fragmentChats = new FragmentChats();
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragmentChats, "chats")
                        .addToBackStack("chats").commit();
                break;
            case R.id.action_settings:
                FragmentSettings fragment = new FragmentSettings();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, fragment, "settings")
                        .addToBackStack("settings")
                        .commitAllowingStateLoss();
                break;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                break;
        }

        // Every branch falls through to the superclass, whose return value is passed back.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Only the Google sign-in button id is handled; other clicked views do nothing.
        int i = v.getId();
        if (i == R.id.button_google_sign_in) {
            googleSignIn();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded first, whatever its request code, so the Facebook SDK can
        // handle its own login result before the switch below.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Codes 98 and 99 reload only when the result code equals the request code. page must
            // be 0 before initComponents, so the first page rebuilds the adapter instead of
            // appending. A new list is made, so the adapter still attached keeps showing its own
            // posts until the reload replaces it.
            case 98:
                if (resultCode == 98) {
                    // ActivityEditProfile hands back a confirmed crop and a changed user name, which
                    // upload and setUsername apply before the reload below reads the profile again.
                    if (data.getBooleanExtra("image", false)) {
                        // bytesCroppedMain is the shared cropped-image buffer from Constants; its
                        // whole length is decoded into the bitmap that the upload then scales and
                        // compresses.
                        bitmap = BitmapFactory.decodeByteArray(bytesCroppedMain, 0, bytesCroppedMain.length);
                        ImageUploadToServerFunction();
                    }
                    if (data.hasExtra("username")) {
                        newUserName = data.getStringExtra("username");
                        setUsername();
                    }
                    page = 0;
                    loading = true;
                    hide_loader = false;
                    listPosts = new ArrayList<>();
                    initComponents();
                }
                break;
            case 99:
                if (resultCode == 99) {
                    page = 0;
                    loading = true;
                    hide_loader = false;
                    listPosts = new ArrayList<>();
                    initComponents();
                }
                break;
            // Code 0 reads a Bitmap placed in the result extras under "data" and uploads it
            // straight away.
            case 0:
                if (resultCode == RESULT_OK) {
                    bitmap = (Bitmap) data.getExtras().get("data");
                    ImageUploadToServerFunction();
                }
                break;
            // Code 1 gives a content URI that is resolved to a bitmap through the content
            // resolver; if reading fails, the error is only logged and nothing is uploaded.
            case 1:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();

                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                        ImageUploadToServerFunction();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // The Google result is parsed whatever the result code; handleGoogleSignInResult acts
            // only when the result reports success.
            case RC_SIGN_IN:
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleGoogleSignInResult(result);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Runs on every resume, so the title follows any change to myUserInfo. connect() pairs
            // with the disconnect in onPause. Any exception here, such as a missing action bar or
            // client, is only logged.
            actionBar.setTitle(myUserInfo.getUserName());
            actionBar.show();
            mGoogleApiClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void googleSignIn() {
        // Launches Google's sign-in screen; its result comes back to onActivityResult under
        // RC_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void handleFacebookSignInResult(final AccessToken acct) {
        Log.d("facebook", "handleFacebookSignInResult:" + acct);

        // Exchanges the Facebook access token for a Firebase credential, so the account ends up
        // signed in to Firebase as well.
        AuthCredential credential = FacebookAuthProvider.getCredential(acct.getToken());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = mAuth.getCurrentUser();

                            mailAddress = user.getEmail();
                            if (mailAddress == null)
                                mailAddress = "";
                            // Spaces are removed from the display name, so a name such as "Ada
                            // Lovelace" becomes "AdaLovelace"; if nothing is left, the text before
                            // the '@' in the mail address is used.
                            username = user.getDisplayName().trim().replace(" ", "");
                            if (username.equals("")) {
                                int index = mailAddress.indexOf('@');
                                username = mailAddress.substring(0, index);
                            }
                            // The profile image URL is built by placing the Facebook user ID
                            // between the fbImageBefore and fbImageAfter constants.
                            imageURL = fbImageBefore + acct.getUserId() + fbImageAfter;
                            // Server registration is skipped when Firebase gives no mail address;
                            // the user only sees a toast.
                            if (!mailAddress.isEmpty())
                                dbSignIn();
                            else
                                Toast.makeText(getContext(), getResources().getString(R.string.facebook_nomail), Toast.LENGTH_LONG).show();
                        } else {
                            // If sign in fails, display a message to the user.
                            Toast.makeText(getContext(), "Authentication failed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Only a successful Google result goes on; a failed or cancelled one does nothing.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            // The fields are cleared first, so a Google account without a photo URL leaves
            // imageURL empty instead of keeping a value from an earlier attempt.
            imageURL = "";
            mailAddress = "";
            username = "";
            GoogleSignInAccount acct = result.getSignInAccount();
            AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
            mAuth.signInWithCredential(credential)
                    .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                FirebaseUser user = mAuth.getCurrentUser();
                                if (user.getPhotoUrl() != null)
                                    imageURL = user.getPhotoUrl().toString();
                                mailAddress = user.getEmail();
                                username = user.getDisplayName().trim().replace(" ", "");
                                // A display name that is empty after removing spaces, or the
                                // literal text "null", falls back to the text before the '@' in
                                // the mail address.
                                if (username.equals("") || username.equals("null")) {
                                    int index = mailAddress.indexOf('@');
                                    username = mailAddress.substring(0, index);
                                }
                                dbSignIn();
                            } else {
                                // If sign in fails, display a message to the user.
                                Toast.makeText(getContext(), "Authentication failed.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    /**
     * Registers the signed-in account with the server using DEV_ID, the stored mail, name and
     * image, and the Firebase UID, which is also kept in firebaseID. The reply is '#'-separated:
     * for "existing#42#Ada#url" the user ID is 42, and the server's name and image replace the
     * provider's. A "new" reply supplies only the ID. Replies with neither word, empty or null,
     * are ignored.
     */
    public void dbSignIn() {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                firebaseID = currentUser.getUid();
                return dbFunctions.signIn(DEV_ID, mailAddress, username, imageURL, "", firebaseID);
            }

            @Override
            protected void onPostExecute(String s) {
                if (s != null && !s.equals("")) {
                    if (s.contains("new") || s.contains("existing")) {
                        String res[] = s.split("#");
                        userID = res[1].trim();
                        if (s.contains("existing")) {
                            username = res[2].trim();
                            imageURL = res[3].trim();
                        }
                        // getResources needs the fragment to be attached, so the welcome toast is
                        // shown only while isAdded() is true.
                        if (isAdded())
                            Toast.makeText(getContext(), getResources().getString(R.string.welcome) + " " + username, Toast.LENGTH_LONG).show();
                        // After the local app session and Firebase profile are stored, the counts
                        // are requested, the device is linked to the new user ID, and the host
                        // activity is restarted.
                        amlFunctions.appSignIn(context, userID, username, mailAddress, imageURL);
                        amlFunctions.firebaseSignIn(username, imageURL, userID, "");

                        getUserInfoCount();
                        updateDeviceInfo(userID);

                        refreshFragment();
                    }
                }
            }
        }

        new GetDataJSON().execute();
    }

    /**
     * The onlineStatus timestamp is written while the Firebase user is still signed in, before
     * FirebaseAuth.signOut below. Then Google, Firebase and Facebook are all signed out, the local
     * session is cleared, the device is linked to an empty user ID, and the activity is restarted.
     */
    private void signOut() {
        if (mAuth.getCurrentUser() != null) {
            //Giri yaparken olusturdugumuz databasein referansini aliyoruz ve child ile de bir child atiyoruz.
            mUserDatabase.child("onlineStatus").setValue(new UserOnlineStatus(System.currentTimeMillis()));
        }
        Auth.GoogleSignInApi.signOut(mGoogleApiClient);
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
        amlFunctions.appSignOut(getContext());
        updateDeviceInfo("");
        refreshFragment();
    }

    //--------------Fotoğraf yüklemek için----------------
    public void ImageUploadToServerFunction() {
        ByteArrayOutputStream byteArrayOutputStreamObject;
        byteArrayOutputStreamObject = new ByteArrayOutputStream();

        AMLFunctions.scaleDown(bitmap, 1000, false).compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStreamObject);

        byte[] byteArrayVar = byteArrayOutputStreamObject.toByteArray();

        final String ConvertImage = Base64.encodeToString(byteArrayVar, Base64.DEFAULT);

        class AsyncTaskUploadClass extends AsyncTask<Void, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The dialog cannot be cancelled by the user, so it stays up until onPostExecute
                // dismisses it.
                progressDialog = ProgressDialog.show(getActivity(),
                        getResources().getString(R.string.image_uploading),
                        getResources().getString(R.string.please_wait),
                        false, false);
            }

            @Override
            protected void onPostExecute(String string1) {
                super.onPostExecute(string1);

                // Dismiss the progress dialog after done uploading.
                progressDialog.dismiss();
                // A reply containing "ok" carries the new image URL after the first '#', so
                // "ok#url" gives "url"; it is stored in myUserInfo and Firebase, and the adapter
                // is refreshed. Only the exact reply "error" shows a failure toast; any other
                // reply, including the empty string from a failed request, shows nothing.
                if (string1.contains("ok")) {
                    String strSplit[] = string1.split("#");
                    myUserInfo.setImageURL(strSplit[1]);
                    imageURL = myUserInfo.getProfileImageURL();
                    if (mAuth.getCurrentUser() != null) {
                        //Giri yaparken olusturdugumuz databasein referansini aliyoruz ve child ile de bir child atiyoruz.
                        mUserDatabase.child("imageUrl").setValue(imageURL);
                    }
                    adapterProfile.notifyDataSetChanged();
                    Toast.makeText(getContext(), getResources().getString(R.string.change_photo_succes), Toast.LENGTH_SHORT).show();
                } else if (string1.equals("error")) {
                    Toast.makeText(getContext(), getResources().getString(R.string.delete_photo_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                ImageProcessClass imageProcessClass = new ImageProcessClass();
                HashMap<String, String> HashMapParams = new HashMap<>();
                // The server receives three form fields: user_id, image_data holding the Base64
                // text, and language.
                HashMapParams.put("user_id", myUserInfo.getUserID());
                HashMapParams.put("image_data", ConvertImage);
                HashMapParams.put("language", LANGUAGE);
                return imageProcessClass.ImageHttpRequest(dbFunctions.url_upload_image, HashMapParams);
            }
        }
        new AsyncTaskUploadClass().execute();
    }

    /**
     * Sends a form-encoded POST with 19-second connect and read timeouts and returns the response
     * body with its lines joined without separators. A non-200 status or any exception gives an
     * empty string, which callers must treat as a failure.
     */
    public class ImageProcessClass {
        public String ImageHttpRequest(String requestURL, HashMap<String, String> PData) {
            StringBuilder stringBuilder = new StringBuilder();
            try {
                URL url;
                HttpURLConnection httpURLConnectionObject;
                OutputStream OutPutStream;
                BufferedWriter bufferedWriterObject;
                BufferedReader bufferedReaderObject;
                int RC;
                url = new URL(requestURL);
                httpURLConnectionObject = (HttpURLConnection) url.openConnection();
                httpURLConnectionObject.setReadTimeout(19000);
                httpURLConnectionObject.setConnectTimeout(19000);
                httpURLConnectionObject.setRequestMethod("POST");
                httpURLConnectionObject.setDoInput(true);
                httpURLConnectionObject.setDoOutput(true);
                OutPutStream = httpURLConnectionObject.getOutputStream();
                bufferedWriterObject = new BufferedWriter(new OutputStreamWriter(OutPutStream, "UTF-8"));
                bufferedWriterObject.write(bufferedWriterDataFN(PData));
                bufferedWriterObject.flush();
                // The writer and stream are closed before getResponseCode, so the whole body has
                // been sent when the response is read.
                bufferedWriterObject.close();
                OutPutStream.close();
                RC = httpURLConnectionObject.getResponseCode();
                if (RC == HttpURLConnection.HTTP_OK) {
                    bufferedReaderObject = new BufferedReader(new InputStreamReader(httpURLConnectionObject.getInputStream()));
                    stringBuilder = new StringBuilder();
                    String RC2;
                    while ((RC2 = bufferedReaderObject.readLine()) != null) {
                        stringBuilder.append(RC2);
                    }
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return stringBuilder.toString();
        }

        /**
         * Marks the first entry so that '&' goes only between pairs. It is never reset, but each
         * upload creates a new ImageProcessClass, so each instance builds one body.
         */
        boolean check = true;
        private String bufferedWriterDataFN(HashMap<String, String> HashMapParams) throws UnsupportedEncodingException {
            StringBuilder stringBuilderObject;
            stringBuilderObject = new StringBuilder();
            // Keys and values are URL-encoded as UTF-8 and joined as key=value pairs; for example,
            // a map holding user_id=7 and language=x gives "user_id=7&language=x", in HashMap
            // iteration order, which is not fixed.
            for (Map.Entry<String, String> KEY : HashMapParams.entrySet()) {
                if (check)
                    check = false;
                else
                    stringBuilderObject.append("&");
                stringBuilderObject.append(URLEncoder.encode(KEY.getKey(), "UTF-8"));
                stringBuilderObject.append("=");
                stringBuilderObject.append(URLEncoder.encode(KEY.getValue(), "UTF-8"));
            }
            return stringBuilderObject.toString();
        }
    }
    //----------------------------------------------------

    //-----------Kullanıcı bilgilerini almak için----------
    public void getUserInfoCount() {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                return dbFunctions.getUserInfoCount(myUserInfo.getUserID(), DEV_ID);
            }

            @Override
            protected void onPostExecute(String s) {
                if (s != null && !s.equals("")) {

                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(s);

                        JSONArray jsonArray = jsonObj.getJSONArray("profileData");
                        commentCount = jsonArray.getJSONObject(0).getString("commentCount");
                        followersCount = jsonArray.getJSONObject(0).getString("followersCount");
                        followingCount = jsonArray.getJSONObject(0).getString("followingCount");
                        authorsCount = jsonArray.getJSONObject(0).getString("authorsCount");
                        quotesCount = jsonArray.getJSONObject(0).getString("quotesCount");
                        booksCount = jsonArray.getJSONObject(0).getString("booksCount");
                        addQuotesCount = jsonArray.getJSONObject(0).getString("addQuotesCount");
                        postsCount = jsonArray.getJSONObject(0).getString("postsCount");
                        favPostsCount = jsonArray.getJSONObject(0).getString("favPostsCount");
                        //-------------------
                        String userID = jsonArray.getJSONObject(0).getString("ID");
                        // Android's JSONObject.getString returns the text "null" for a JSON null,
                        // so that text counts as no user ID and leaves myUserInfo as it was.
                        if (!userID.equals("null") && !userID.equals("")) {
                            String username = jsonArray.getJSONObject(0).getString("Username");
                            String firebaseID = jsonArray.getJSONObject(0).getString("FirebaseID");
                            String mailAddress = jsonArray.getJSONObject(0).getString("Mail");
                            String imageURL = jsonArray.getJSONObject(0).getString("Image");
                            String location = jsonArray.getJSONObject(0).getString("Location");
                            if (location.equals("null"))
                                location = "";
                            Calendar cal = Calendar.getInstance();
                            String birthdayStr = jsonArray.getJSONObject(0).getString("Birthday");
                            // A null birthday becomes the date 01.01.1900. Otherwise the first ten
                            // characters are read as year-month-day and reordered, so "1990-07-15"
                            // becomes "15.07.1990" before parsing.
                            if (birthdayStr.equals("null"))
                                cal.setTime(AMLFunctions.convertStringToCalendar("01.01.1900"));
                            else {
                                String mnt = birthdayStr.substring(5, 7);
                                String day = birthdayStr.substring(8, 10);
                                String year = birthdayStr.substring(0, 4);
                                cal.setTime(AMLFunctions.convertStringToCalendar(day + "." + mnt + "." + year));
                            }
                            String instagram = jsonArray.getJSONObject(0).getString("Instagram");
                            if (instagram.equals("null"))
                                instagram = "";
                            String bioBookID = jsonArray.getJSONObject(0).getString("BioBookID");
                            String bioQuoteID = jsonArray.getJSONObject(0).getString("BioQuoteID");
                            String bioBookName = jsonArray.getJSONObject(0).getString("BioBookName");
                            String bioText = jsonArray.getJSONObject(0).getString("BioText");
                            int messageRestriction = jsonArray.getJSONObject(0).getInt("MessageRestriction");
                            // myUserInfo is replaced as a whole, and the last five constructor
                            // values are fixed here as "0", "0", false and "".
                            myUserInfo = new UserInfo(userID, firebaseID, username, imageURL, instagram, cal, location, mailAddress, bioBookID, bioQuoteID, bioBookName, bioText, messageRestriction, "0", "0", false, "");
                        }
                        ProfileInfo profileHeader = new ProfileInfo("", 0, "", "", commentCount, followersCount, followingCount, authorsCount, quotesCount, booksCount, addQuotesCount, txtBioQuote, txtBioQuoteID, txtBioBook, txtBioBookID, postsCount, favPostsCount, "0", "0");
                        // The posts request uses the current page, which is 0 on every path that
                        // reaches initComponents.
                        getPosts(profileHeader, page);
                        //--------------------
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        new GetDataJSON().execute();
    }

    /**
     * Requests the current user's posts, passing that user's ID twice, starting at offset _page *
     * 10 with a limit of 11. For example, page 2 asks for rows 20 to 30. The reply is parsed on
     * the main thread and appended to listPosts.
     */
    private void getPosts(final ProfileInfo profileHeader, final int _page) {
        hide_loader = false;
        class GetDataJSON extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                return dbFunctions.getUserPosts(myUserInfo.getUserID(), myUserInfo.getUserID(), _page * 10, 11);
            }

            @Override
            protected void onPostExecute(String s) {
                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(s);
                    JSONArray jsonArray = jsonObj.getJSONArray("posts");
                    String postID, userID, dateTime, txt, imageURL, likeCount, username, userImageURL, firebaseID;
                    Boolean userLiked = false;
                    List<PostsListItem> listPostsTemp = new ArrayList<>();
                    listPostsTemp.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {

                        postID = jsonArray.getJSONObject(i).getString("PostID");
                        userID = jsonArray.getJSONObject(i).getString("UserID");
                        dateTime = jsonArray.getJSONObject(i).getString("DateTime");
                        txt = jsonArray.getJSONObject(i).getString("Text");
                        imageURL = jsonArray.getJSONObject(i).getString("ImageURL");
                        likeCount = jsonArray.getJSONObject(i).getString("LikeCount");
                        username = jsonArray.getJSONObject(i).getString("Username");
                        userImageURL = jsonArray.getJSONObject(i).getString("UserImageURL");
                        // A UserLiked value of "null" means the viewer has not liked the post; any
                        // other value counts as liked.
                        userLiked = jsonArray.getJSONObject(i).getString("UserLiked").equals("null") ? false : true;
                        firebaseID = jsonArray.getJSONObject(i).getString("FirebaseID");

                        Calendar cal = Calendar.getInstance();
                        // Each post time is parsed from its DateTime text; a ParseException ends
                        // the whole page, and the posts already parsed on it are not added.
                        cal.setTime(AMLFunctions.convertStringToCalendarWithTime(dateTime));

                        PostsListItem postsListItem = new PostsListItem(postID, userID, txt, likeCount, cal, username, imageURL, userImageURL, userLiked, firebaseID);
                        listPostsTemp.add(postsListItem);
                    }
                    // One item more than a page is requested to know whether more posts exist
                    if (listPostsTemp.size() < 11) {
                        loading = false;
                        hide_loader = true;
                    } else {
                        loading = true;
                        listPostsTemp.remove(listPostsTemp.size() - 1);
                    }
                    listPosts.addAll(listPostsTemp);
                    // The field page is checked, not _page. At 0, a new adapter gets the header
                    // and the shared list and the view scrolls to the top; on later pages the
                    // header argument can be null because no adapter is built.
                    if (page == 0) {
                        adapterProfile = new ProfileAdapter(myUserInfo, profileHeader, listPosts, fragment, mGoogleApiClient, true);
                        rvPosts.setAdapter(adapterProfile);
                        loadingPanel.setVisibility(View.GONE);
                        rvPosts.scrollToPosition(0);
                    } else {
                        // The start position is one more than the first appended index. For
                        // example, with 10 posts and 10 new ones the list holds 20, so the insert
                        // starts at 11 with a count of 10.
                        adapterProfile.notifyItemRangeInserted(listPosts.size() - listPostsTemp.size() + 1, listPostsTemp.size());
                    }

                    if (hide_loader) {
                        adapterProfile.showLoading(false);
                        // The row after the last post is refreshed; with 15 posts that is position
                        // 16.
                        adapterProfile.notifyItemChanged(listPosts.size() + 1);
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }


            }
        }

        new GetDataJSON().execute();
    }
    //----------------------------------------------------

    private void showUserNameDialog(boolean isExist) {
        // Builds the rename dialog in code: a label, a hidden or shown "already exists" line, and
        // an input limited to 20 characters, with margins given in pixels.
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(context);

        LinearLayout layoutDialog = new LinearLayout(context);
        layoutDialog.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams dialogLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        dialogLayoutParams.setMargins(30, 20, 30, 0);

        final EditText txtUsername = new EditText(context);
        txtUsername.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

        TextView txtNewUserName = new TextView(context);
        txtNewUserName.setText(getResources().getString(R.string.new_username));
        txtExist = new TextView(context);
        txtExist.setTextColor(getResources().getColor(R.color.red));
        txtExist.setText(getResources().getString(R.string.already_exist));
        if (isExist)
            txtExist.setVisibility(View.VISIBLE);
        else
            txtExist.setVisibility(View.GONE);
        layoutDialog.addView(txtNewUserName, dialogLayoutParams);
        layoutDialog.addView(txtExist, dialogLayoutParams);
        layoutDialog.addView(txtUsername, dialogLayoutParams);
        alert.setView(layoutDialog);

        // The positive button is labelled cancel and only closes the dialog; the negative button,
        // labelled change, submits the name.
        alert.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.change), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (!txtUsername.getText().equals("")) {
                    // Spaces are trimmed from both ends and then removed from inside, so "Ada L"
                    // becomes "AdaL"; an empty result reopens the dialog without the error line.
                    newUserName = txtUsername.getText().toString().trim();
                    if (!newUserName.equals("")) {
                        newUserName = newUserName.replace(" ", "");
                        setUsername();
                    } else {
                        showUserNameDialog(false);
                    }
                } else {
                    showUserNameDialog(false);
                }
            }
        });
        alert.show();
    }

    /**
     * Uses the activity stored in onAttach. Finishing the host and starting ActivityHome fresh
     * rebuilds the whole screen with the new sign-in state instead of refreshing only this
     * fragment.
     */
    public void refreshFragment() {
        Intent intent = new Intent(activity, ActivityHome.class);
        activity.finish();
        startActivity(intent);
    }

    /**
     * Sends newUserName for the current user ID. A reply containing "ok" updates the label,
     * username and the Firebase name child. Any other non-empty reply reopens the dialog with the
     * "already exists" line, and an empty reply is ignored.
     */
    public void setUsername() {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                return dbFunctions.setUserName(myUserInfo.getUserID(), newUserName);
            }

            @Override
            protected void onPostExecute(String s) {
                if (s != null && !s.equals("")) {

                    if (s.contains("ok")) {
                        Toast.makeText(context, getResources().getString(R.string.username_changed), Toast.LENGTH_SHORT).show();
                        txtUserName.setText(newUserName);
                        username = newUserName;
                        if (mAuth.getCurrentUser() != null) {
                            //Giri yaparken olusturdugumuz databasein referansini aliyoruz ve child ile de bir child atiyoruz.
                            mUserDatabase.child("name").setValue(username);
                        }
                    } else {
                        showUserNameDialog(true);
                    }
                }
            }
        }

        new GetDataJSON().execute();
    }

    /**
     * Links DEV_ID to the given user ID on the server; signOut passes an empty ID. The reply is
     * ignored.
     */
    private void updateDeviceInfo(final String userID) {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                return dbFunctions.updateDeviceInfo(DEV_ID, userID);
            }

            @Override
            protected void onPostExecute(String s) {
            }
        }

        new GetDataJSON().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the auto-managed client and disconnects; onResume calls connect again when the
        // fragment returns.
        mGoogleApiClient.stopAutoManage(getActivity());
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getActivity() returns the host once super.onAttach has run, and refreshFragment relies
        // on this stored reference.
        this.activity = getActivity();
    }

    /**
     * Google API connection failures are ignored; no message or retry follows.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
