/*
 * Runs a one-to-one chat screen between the signed-in user and the partner named by the "user_id"
 * extra, backed by Firebase Realtime Database. onCreate wires the views and attaches listeners for
 * the partner's presence and the block entries. loadMessages then fills chatMessageList, which
 * MessageAdapter draws, and each pull to refresh calls loadMoreMessages to insert older messages
 * at the top, steered by itemPos, mLastKey and mPrevKey. Text goes out through sendMessage. Images
 * travel from pick or capture through compression, ActivityImageCrop and a Base64 upload to the
 * same database writes, passing file paths and cropped bytes through static fields of Constants.
 * onStart and onStop write this user's online status, and onDestroy detaches the long-lived
 * listeners.
 */
package com.valtevik.kitapsozleri;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.CustomTypingEditText;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.Functions.GlideApp;
import com.valtevik.kitapsozleri.Functions.ImageFunctions;
import com.valtevik.kitapsozleri.Models.Chat;
import com.valtevik.kitapsozleri.Models.ChatMessage;
import com.valtevik.kitapsozleri.Models.MessageAdapter;
import com.valtevik.kitapsozleri.Models.MessageTypeEnum;
import com.valtevik.kitapsozleri.Models.UserOnlineStatus;
import com.valtevik.kitapsozleri.Models.UserOnlineStatusTypeEnum;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ActivityChat extends AppCompatActivity {
    /**
     * Backing list shared with mAdapter. It holds real messages plus DATE separator entries made
     * by checkDateDifference, kept oldest first so the newest message sits at the last index.
     */
    private final List<ChatMessage> chatMessageList = new ArrayList<ChatMessage>();
    private Context context;
    private Activity activity;
    private AdView adView;
    private AMLFunctions amlFunctions = new AMLFunctions();
    /**
     * mChatUser is the partner's id from the intent and mCurrentUserId the signed-in user's id.
     * postText, userName and userImage describe a quoted post, and postText returns to null once
     * it is sent or the banner is closed.
     */
    private String mChatUser, mCurrentUserId, lastSeen, postText, userName, userImage, messageTableKey;
    private RecyclerView mMessagesList;
    private SwipeRefreshLayout mRefreshLayout;
    private LinearLayoutManager mLinearLayout;
    private MessageAdapter mAdapter;
    private DatabaseReference mChatsDatabase, mUsersDatabase, mMessageDatabase, mBlockDatabase;
    private FirebaseAuth mAuth;
    private TextView mTitleView, mLastSeenView, postTextView, postUserName;
    private CircleImageView mProfileImage;
    private CustomTypingEditText mChatMessageView;
    private ImageButton mChatAddBtn, mChatSendBtn, postCloseButton;
    private ImageView postUserImage;
    private CardView postLayout;
    private DBFunctions dbFunctions;
    /**
     * Set by the block reads in onCreate. isBlockMe is set when the partner has a block entry for
     * this user, and isBlockedByMe when this user has one for the partner. Both start false, and
     * the send and attach buttons check them on every click.
     */
    private boolean isBlockMe = false;
    private boolean isBlockedByMe = false;
    // listeners that stay attached while this screen lives; onDestroy removes them
    private ValueEventListener mUserListener, mBlockListener;
    private DatabaseReference mBlockRef;
    private final List<ChildEventListener> mMessageListeners = new ArrayList<ChildEventListener>();
    // useful variables to manage chats
    private int mCurrentPage = 1;
    /**
     * In loadMessages this counts accepted messages, not separators. loadMoreMessages resets it to
     * 0 and reuses it as the insert index at the top of the list.
     */
    private int itemPos = 0;
    /**
     * mLastKey holds the key of the oldest loaded message, where the next older page ends.
     * mPrevKey holds the key that page will deliver again as its last item.
     */
    private String mLastKey = "";
    private String mPrevKey = "";

    /**
     * Page size. The first load asks for the last 20 messages, and each older page asks for 20
     * keys ending at mLastKey, which includes that boundary message again.
     */
    private static final int TOTAL_ITEMS_TO_LOAD = 20;

    /**
     * Request codes routed by onActivityResult; the crop screen's result uses the literal 99.
     */
    private static final int GALLERY_PHOTO_REQUEST = 100;
    private static final int TAKE_PHOTO_REQUEST = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // get Activity
        context = this;
        activity = ActivityChat.this;
        // initialize
        dbFunctions = new DBFunctions();

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() is used without a null check, so the theme must supply an action
        // bar; the inflated chat_custom_bar replaces its title area.
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Enables the custom app bar view
        actionBar.setDisplayShowCustomEnabled(true);

        mChatsDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_CHAT);
        // keepSynced(false) tells the Firebase client not to keep these locations continuously
        // synced in its local cache; the listeners below still load data when attached.
        mChatsDatabase.keepSynced(false);
        mUsersDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_USERS);
        mUsersDatabase.keepSynced(false);
        mMessageDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_MESSAGES);
        mMessageDatabase.keepSynced(false);
        mBlockDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_BLOCK);
        mBlockDatabase.keepSynced(false);

        mAuth = FirebaseAuth.getInstance();
        // The user is dereferenced directly, so this screen requires a signed-in user when it is
        // created.
        mCurrentUserId = mAuth.getCurrentUser().getUid();

        // chat partner and quoted post data
        mChatUser = getIntent().getStringExtra("user_id");
        // Any of the quote extras may be absent; postText alone decides whether the banner shows
        // and whether sendMessage builds a QUOTE.
        postText = getIntent().getStringExtra("post_text");
        userName = getIntent().getStringExtra("user_name");
        userImage = getIntent().getStringExtra("user_image");

        messageTableKey = AMLFunctions.createMessageTableKey(mCurrentUserId, mChatUser);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the chat_custom_bar and set it as the ActionBar
        View actionBarView = inflater.inflate(R.layout.chat_custom_bar, null);
        actionBar.setCustomView(actionBarView);


        //---- Custom Action bar Items ----//
        mTitleView = findViewById(R.id.custom_bar_title);
        mLastSeenView = findViewById(R.id.custom_bar_seen);
        mProfileImage = findViewById(R.id.custom_bar_image);

        mChatAddBtn = findViewById(R.id.chat_add_btn);
        mChatSendBtn = findViewById(R.id.chat_send_btn);
        mChatMessageView = findViewById(R.id.chat_message_view);

        // Fires when the typing state changes. With non-blank text and typing on, this user's own
        // onlineStatus is set to a status built from the partner's id; otherwise it falls back to
        // ONLINE. The presence listener below, running on the partner's device, shows typing only
        // when the type is TYPING and the typing user id equals its own id.
        mChatMessageView.setOnTypingModified(new CustomTypingEditText.OnTypingModified() {
            @Override
            public void onIsTypingModified(EditText editText, boolean isTyping) {
                if (!editText.getText().toString().trim().equals("") & isTyping){
                    mUsersDatabase.child(mCurrentUserId).child("onlineStatus").setValue(new UserOnlineStatus(mChatUser));
                }
                else{
                    mUsersDatabase.child(mCurrentUserId).child("onlineStatus").setValue(new UserOnlineStatus(UserOnlineStatusTypeEnum.ONLINE));
                }
            }
        });

        postLayout = findViewById(R.id.post_layout);
        postTextView= findViewById(R.id.txt_post);
        postCloseButton = findViewById(R.id.img_close);
        postUserImage = findViewById(R.id.img_user);
        postUserName = findViewById(R.id.txt_username);

        // The banner shows only when a post text was passed in; the close button and sendMessage
        // both reset postText to null and hide it again.
        if(postText != null){
            postLayout.setVisibility(View.VISIBLE);
            postTextView.setText(postText);
            GlideApp.with(getBaseContext())
                    .load(userImage) // defined as a private variable
                    .placeholder(R.drawable.user)
                    .into(postUserImage);
            postUserName.setText(userName);
        }

        postCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postText = null;
                postLayout.setVisibility(View.GONE);
            }
        });

        // The adapter receives the partner's id along with the shared list, and later changes to
        // chatMessageList reach the screen through notifyDataSetChanged.
        mAdapter = new MessageAdapter(chatMessageList, mChatUser);
        mRefreshLayout = findViewById(R.id.message_swipe_layout);
        mLinearLayout = new LinearLayoutManager(this);

        mMessagesList = findViewById(R.id.messages_list);
        // setHasFixedSize tells RecyclerView that its own bounds do not depend on the adapter's
        // contents, so item changes do not force a relayout of the list view itself.
        mMessagesList.setHasFixedSize(true);
        mMessagesList.setLayoutManager(mLinearLayout);

        mMessagesList.setAdapter(mAdapter);

        // The title comes straight from the user_name extra, not from the users table.
        mTitleView.setText(userName);
        mUsersDatabase.child(mChatUser).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

        if(userImage != null && userImage != ""){
            GlideApp.with(getBaseContext())
                    .load(userImage) // defined as a private variable
                    .placeholder(R.drawable.user)
                    .into(mProfileImage);
        }

        // Kept in mUserListener so onDestroy can detach it from the same path. A TYPING status
        // aimed at this user shows typing. ONLINE, or TYPING aimed at someone else, shows online.
        // Any other type shows last seen, and a null onlineStatus leaves the bar text unchanged.
        mUserListener = mUsersDatabase.child(mChatUser).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                UserOnlineStatus onlineStatus = snapshot.child("onlineStatus").getValue(UserOnlineStatus.class);
                if(onlineStatus != null) {
                    // online status is UserOnlineStatusTypeEnum.TYPING
                    if(onlineStatus.getOnlineStatusType().equals(UserOnlineStatusTypeEnum.TYPING) && onlineStatus.getTypingUserId().equals(mCurrentUserId))
                    {
                        mLastSeenView.setText(getString(R.string.typing));
                    }
                    else {
                        // online status is UserOnlineStatusTypeEnum.ONLINE
                        if (onlineStatus.getOnlineStatusType().equals(UserOnlineStatusTypeEnum.ONLINE) || onlineStatus.getOnlineStatusType().equals(UserOnlineStatusTypeEnum.TYPING)) {
                            mLastSeenView.setText(getString(R.string.online));
                        } else {
                            // The stored value is epoch milliseconds. It is formatted with the
                            // device's default locale and time zone, and convertToLocalTimeChat
                            // turns that string into the shown text; on a ParseException the
                            // previous text stays.
                            long lastTime = onlineStatus.getLastSeenTime();
                            Date date = new Date(lastTime);
                            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
                            String formattedDate = format.format(date);
                            try {
                                lastSeen = getString(R.string.last_seen) + " " + AMLFunctions.convertToLocalTimeChat(formattedDate);
                                mLastSeenView.setText(lastSeen);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        // One-time read of this user's chat entry with the partner. When it has a last message,
        // seen is set to now and the whole Chat object is written back, marking the conversation
        // read on opening.
        mChatsDatabase.child(mCurrentUserId).child(mChatUser).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.getValue() != null) {
                    Chat chat = snapshot.getValue(Chat.class);
                    if(chat.getLastChatMessage() != null) {
                        chat.setSeen(System.currentTimeMillis());
                        mChatsDatabase.child(mCurrentUserId).child(mChatUser).setValue(chat);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        // Without Constants.myUserInfo the block paths cannot be built, so the screen is finished.
        // finish() only schedules the close, and the rest of onCreate, including loadMessages,
        // still runs.
        if(Constants.myUserInfo != null) {
            // This listener stays attached until onDestroy, so if the partner adds a block while the
            // chat is open, a toast is shown and ActivityHome opens on its chat section.
            mBlockRef = mBlockDatabase.child(mChatUser).child(Constants.myUserInfo.getFirebaseID());
            mBlockListener = mBlockRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.getValue() != null) {
                        // isBlockMe stays true while the entry exists, so the send and attach
                        // buttons keep showing the error toast. If the entry is removed, the else
                        // branch clears it again.
                        isBlockMe = true;
                        Toast.makeText(ActivityChat.this, getString(R.string.message_error), Toast.LENGTH_SHORT).show();
                        // Bundle Object
                        Bundle extras = new Bundle();
                        // Directing parameters
                        extras.putString("DIRECT_TO", "CHAT");
                        Intent homeIntent = new Intent(ActivityChat.this, ActivityHome.class);
                        homeIntent.putExtras(extras);
                        startActivity(homeIntent);
                    } else {
                        isBlockMe = false;
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });

            // Single read of this user's own block entry for the partner. Unlike the listener
            // above it is not refreshed, so isBlockedByMe keeps the value seen when the screen
            // opened.
            mBlockDatabase.child(Constants.myUserInfo.getFirebaseID()).child(mChatUser).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.getValue() != null) {
                        isBlockedByMe = true;
                    } else {
                        isBlockedByMe = false;
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
        }
        else {
            finish();
        }

        // Block checks come first. Being blocked by the partner shows message_error, having
        // blocked the partner shows message_warning, and sendMessage runs only when neither flag
        // is set.
        mChatSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBlockMe){
                    Toast.makeText(ActivityChat.this, getString(R.string.message_error), Toast.LENGTH_SHORT).show();
                }
                else if (isBlockedByMe){
                    Toast.makeText(ActivityChat.this, getString(R.string.message_warning), Toast.LENGTH_SHORT).show();
                }
                else{
                    sendMessage();
                }
            }
        });

        // Same block checks as the send button. After that the popup opens only when
        // AMLFunctions.checkPermission passes; otherwise a permission request is made, and
        // onRequestPermissionsResult opens the popup when request code 1 is granted.
        mChatAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBlockMe){
                    Toast.makeText(ActivityChat.this, getString(R.string.message_error), Toast.LENGTH_SHORT).show();
                }
                else if (isBlockedByMe){
                    Toast.makeText(ActivityChat.this, getString(R.string.message_warning), Toast.LENGTH_SHORT).show();
                }
                else{
                    if(!AMLFunctions.checkPermission(context)){
                        AMLFunctions.requestPermission(activity);
                    }
                    else {
                        showImagePopup();
                    }
                }
            }
        });

        /**
         * Refresh message list
         */
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {


            // Each pull asks loadMoreMessages for one older page. itemPos goes back to 0 so
            // inserts start at index 0, and the spinner is stopped inside loadMoreMessages'
            // onChildAdded.
            @Override
            public void onRefresh() {

                mCurrentPage++;

                itemPos = 0;

                loadMoreMessages();
            }
        });


        /*
        Ads
         */
        adView = findViewById(R.id.adView);
        // When Constants.isPurchased is set the banner is hidden; otherwise AMLFunctions loads a
        // banner into it.
        if (Constants.isPurchased) {
            adView.setVisibility(View.GONE);
        }
        else {
            amlFunctions.showBannerAd(adView);
        }

        // Loads the first page once the adapter, list and refresh layout are set up, since its
        // callbacks use all three.
        loadMessages();


    }

    /**
     * Reads the chat entry's show time first and only then attaches the message query. The value
     * is a cutoff: messages timed at or before it are never listed, and an absent value becomes 0,
     * which lets every message through.
     */
    private void loadMessages() {

        mChatsDatabase.child(mCurrentUserId).child(mChatUser).child("show").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                long tempShow;
                if(snapshot.getValue() != null) {
                    // Firebase returns whole numbers as Long, which this cast relies on.
                    tempShow = (long) snapshot.getValue();
                }
                else{
                    tempShow = 0;
                }


                final long finalShow = tempShow;
                DatabaseReference messageRef = mMessageDatabase.child(mCurrentUserId).child(mChatUser);
                // The query stays attached until onDestroy, so it delivers the newest
                // mCurrentPage * 20 messages first (20 on page 1) and then every new message as it
                // arrives.
                Query messageQuery = messageRef.limitToLast(mCurrentPage * TOTAL_ITEMS_TO_LOAD);

                // The listener is stored in mMessageListeners so onDestroy can remove it.
                mMessageListeners.add(messageQuery.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String s) {

                        ChatMessage message = snapshot.getValue(ChatMessage.class);

                        // only messages newer than the "show" time are listed
                        if(message.getTime() > finalShow) {
                            message.setKey(snapshot.getKey());

                            // Only accepted messages advance the count, and it keeps counting for
                            // messages that arrive after the first page.
                            itemPos++;

                            // Children arrive oldest first, so the first accepted message is the
                            // oldest one shown. Its key becomes mLastKey, where the next older
                            // page ends, and mPrevKey, the key that page will hand back as its
                            // last entry.
                            if (itemPos == 1) {

                                String messageKey = snapshot.getKey();

                                mLastKey = messageKey;

                                mPrevKey = messageKey;
                            }

                            //bundan sonraki 2 if sonraki günde bir öncekini düşünmesi kontrolü

                            chatMessageList.add(message);


                            if (itemPos > 1) {

                                // The new message, now last in the list, is compared with the entry
                                // just before it (a message, or a separator carrying its day), and a
                                // date separator goes in between them when the day changes.
                                ChatMessage temp = checkDateDifference(message.getTime(), chatMessageList.get(chatMessageList.size() - 2).getTime());// start pos of last

                                // Example: the list holds A from 01.03, and B from 02.03 is
                                // appended, giving [A, B]. The days differ, so a DATE entry
                                // carrying B's time goes in at index 1, giving [A, DATE, B]. A
                                // later C on 02.03 is compared with B and gets no separator.
                                if (temp != null) {

                                    chatMessageList.add(chatMessageList.size() - 1, temp);
                                }
                            }

                            // Cached row views are dropped before the full refresh, so rows are
                            // rebuilt rather than reused after separators shift positions.
                            mMessagesList.getRecycledViewPool().clear();

                            mAdapter.notifyDataSetChanged();

                            // position of item to recycler view
                            mMessagesList.scrollToPosition(chatMessageList.size() - 1);

                            // Also ends a pull-to-refresh spinner if one is showing.
                            mRefreshLayout.setRefreshing(false);
                        }

                    }

                    @Override
                    public void onChildChanged(DataSnapshot snapshot, String s) {

                    }

                    @Override
                    public void onChildRemoved(DataSnapshot snapshot) {

                    }

                    @Override
                    public void onChildMoved(DataSnapshot snapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }

                }));


            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }

    /**
     * Fetches the page just older than the loaded messages and inserts it above them, oldest
     * first. Example, all on one day: with m21..m40 shown, mLastKey and mPrevKey hold m21's key.
     * The page m2..m21 puts m2 at index 0 through m20 at index 18 and makes mLastKey m2's key. The
     * repeated m21 then sets mPrevKey to m2's key, so a full page adds 19 new messages.
     */
    private void loadMoreMessages() {


        // The same show cutoff as loadMessages, read fresh for every page.
        mChatsDatabase.child(mCurrentUserId).child(mChatUser).child("show").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                long tempShow;
                if(snapshot.getValue() != null) {
                    tempShow = (long) snapshot.getValue();
                }
                else{
                    tempShow = 0;
                }
                final long finalShow = tempShow;

                DatabaseReference messageRef = mMessageDatabase.child(mCurrentUserId).child(mChatUser);

                // endAt is inclusive, so the current oldest message itself is among the up to 20
                // results and is always the last one delivered.
                Query messageQuery = messageRef.orderByKey().endAt(mLastKey).limitToLast(TOTAL_ITEMS_TO_LOAD);

                mMessageListeners.add(messageQuery.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String s) {

                        ChatMessage message = snapshot.getValue(ChatMessage.class);

                        if(message.getTime()> finalShow) {
                            String messageKey = snapshot.getKey();
                            message.setKey(messageKey);



                            // A key other than mPrevKey is a new older message. It is placed at
                            // itemPos, and itemPos moves down one slot so the next one lands after
                            // it.
                            if (!mPrevKey.equals(messageKey)) {


                                chatMessageList.add(itemPos++, message);
                            } else {

                                // By now mLastKey already holds this page's oldest key, so
                                // mPrevKey moves to it and the next page recognises that message
                                // as its boundary instead.
                                mPrevKey = mLastKey;
                                // The boundary message comes last and already sits at itemPos, just
                                // below the inserted ones; counting it lets the day check below
                                // compare it with the last inserted message.
                                itemPos++;
                            }


                            // The first inserted message is the new oldest one, so its key becomes
                            // the end key of the next page. If the page held only the boundary
                            // message, itemPos is also 1 here and mLastKey keeps that same key.
                            if (itemPos == 1) {

                                mLastKey = messageKey;

                            }

                            if (itemPos > 1) {
                                // Same day check as in loadMessages. A separator carrying the
                                // newer message's time is placed just before it, and itemPos moves
                                // past it so the next older message goes in after this one.
                                ChatMessage temp = checkDateDifference(message.getTime(), chatMessageList.get(itemPos - 2).getTime());// start pos of last

                                if (temp != null) {

                                    chatMessageList.add(itemPos - 1, temp);
                                    itemPos++;
                                }
                            }

                            // Same full rebind as in loadMessages, since inserts at the top shift
                            // every existing position.
                            mMessagesList.getRecycledViewPool().clear();

                            mAdapter.notifyDataSetChanged();

                            // Stops the spinner that the pull to refresh started.
                            mRefreshLayout.setRefreshing(false);


                            mLinearLayout.scrollToPositionWithOffset(18, 0);

                        }



                    }

                    @Override
                    public void onChildChanged(DataSnapshot snapshot, String s) {

                    }

                    @Override
                    public void onChildRemoved(DataSnapshot snapshot) {

                    }

                    @Override
                    public void onChildMoved(DataSnapshot snapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                }));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

    }

    /**
     * Compares calendar days, not elapsed time. Both values are formatted as dd.MM.yyyy in the
     * default time zone; a DATE entry carrying recentDate is returned only when the strings
     * differ, otherwise null. Example: 23:59 on 01.03 and 00:01 on 02.03 are two minutes apart but
     * yield a separator, while 00:01 and 23:59 of one day yield null.
     */
    private ChatMessage checkDateDifference(long recentDate, long pastDate) {// this method is called for checking difference between date objects


        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

        ChatMessage dateMessage;

        if(!dateFormat.format(recentDate).equals(dateFormat.format(pastDate))){


            dateMessage = new ChatMessage();

            dateMessage.setTime(recentDate);
            dateMessage.setType(MessageTypeEnum.DATE);

            return dateMessage;
        }


        return null;
    }

    /**
     * Reads and clears the input in one step, so the field empties even when nothing is sent.
     * TextUtils.isEmpty checks only for zero length, so text made of spaces is still sent.
     */
    private void sendMessage() {

        String chatMessage = mChatMessageView.getText().toString();

        mChatMessageView.setText("");

        if(!TextUtils.isEmpty(chatMessage)){

            // push() only generates a unique key on the client. The same push_id is reused for
            // both users' copies, so each side stores the message under one id.
            DatabaseReference user_message_push = mMessageDatabase.child(mCurrentUserId).child(mChatUser).push();

            String push_id = user_message_push.getKey();

            MessageTypeEnum typeEnum;

            // With a quote pending, the text is extended with ~POST~ separators: "hi" quoting post
            // "Q" by "N" with image "I" becomes "hi~POST~Q~POST~N~POST~I". The message is typed
            // QUOTE and the banner is cleared, so the next message is plain TEXT.
            if(postText != null){
                chatMessage += "~POST~" + postText + "~POST~" + userName+ "~POST~" + userImage;
                typeEnum = MessageTypeEnum.QUOTE;
                postText = null;
                postLayout.setVisibility(View.GONE);
            }
            else{
                typeEnum = MessageTypeEnum.TEXT;
            }

            ChatMessage message = new ChatMessage(chatMessage, typeEnum, System.currentTimeMillis(), mCurrentUserId);
            // Five writes: the message under both users' message branches, this user's
            // lastChatMessage and seen, and the partner's lastChatMessage. The partner's seen is
            // left unchanged.
            mMessageDatabase.child(mCurrentUserId).child(mChatUser).child(push_id).setValue(message);
            mMessageDatabase.child(mChatUser).child(mCurrentUserId).child(push_id).setValue(message);
            mChatsDatabase.child(mCurrentUserId).child(mChatUser).child("lastChatMessage").setValue(message);
            mChatsDatabase.child(mCurrentUserId).child(mChatUser).child("seen").setValue(System.currentTimeMillis());
            mChatsDatabase.child(mChatUser).child(mCurrentUserId).child("lastChatMessage").setValue(message);

            // The notification request runs on a background task whose result is ignored.
            sendMessageNotify(mChatUser);
        }

    }

    /**
     * Takes the Base64 JPEG built in onActivityResult and posts it from a background thread. Back
     * on the main thread, it turns the server's reply into an IMAGE message.
     */
    public void ImageUploadToServerFunction(final String imageFile) {
        class AsyncTaskUploadClass extends AsyncTask<Void,Void,String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);

                // Any reply without "error.upload" is taken as the stored image reference and
                // becomes the message body; an error reply sends nothing. The writes match
                // sendMessage, including the shared push_id across both users' branches.
                if(!response.contains("error.upload")) {
                    DatabaseReference user_message_push = mMessageDatabase.child(mCurrentUserId).child(mChatUser).push();

                    String push_id = user_message_push.getKey();

                    ChatMessage message = new ChatMessage(response, MessageTypeEnum.IMAGE, System.currentTimeMillis(), mCurrentUserId);
                    mMessageDatabase.child(mCurrentUserId).child(mChatUser).child(push_id).setValue(message);
                    mMessageDatabase.child(mChatUser).child(mCurrentUserId).child(push_id).setValue(message);
                    mChatsDatabase.child(mCurrentUserId).child(mChatUser).child("lastChatMessage").setValue(message);
                    mChatsDatabase.child(mCurrentUserId).child(mChatUser).child("seen").setValue(System.currentTimeMillis());
                    mChatsDatabase.child(mChatUser).child(mCurrentUserId).child("lastChatMessage").setValue(message);

                    mChatMessageView.setText("");

                    sendMessageNotify(mChatUser);
                }
            }
            @Override
            protected String doInBackground(Void... params) {
                ImageFunctions.ImageUpload ht = new ImageFunctions.ImageUpload();
                HashMap<String,String> dataMap = new HashMap<String, String>();
                String firebaseID = Constants.myUserInfo.getFirebaseID();
                // The upload name joins the Firebase id and the current milliseconds; for example,
                // id abc at 1234 ms gives abc_1234.jpg, so one user's uploads differ by time.
                // Constants.myUserInfo is read here on the worker thread.
                String name = firebaseID + "_" + System.currentTimeMillis();
                dataMap.put("name", name + ".jpg");
                dataMap.put("image", imageFile);
                dataMap.put("type", "chat_images");
                dataMap.put("path", AMLFunctions.setDirectoryFromFileName(firebaseID));
                dataMap.put("userid", Constants.myUserInfo.getUserID());
                // A blocking HTTP request, which is why it runs in doInBackground; its response
                // string is passed to onPostExecute.
                String ServerResponse = ht.ImageHttpRequest(dbFunctions.url_upload_chat_image, dataMap);
                return ServerResponse;
            }
        }
        new AsyncTaskUploadClass().execute();
    }

    /**
     * Shows a two-choice dialog. Constants.imageFilePath is the hand-off between this dialog and
     * onActivityResult: it gets a fresh name here, and the camera branch replaces it with the path
     * of the file it creates.
     */
    private void showImagePopup() {
        Constants.imageFilePath = ImageFunctions.getFilename();
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_post);
        RelativeLayout galleryLayout = dialog.findViewById(R.id.post_gallery);
        RelativeLayout cameraLayout = dialog.findViewById(R.id.post_camera);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        galleryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri fileprovider = Uri.fromFile(new File(Constants.imageFilePath));
                // The picked image comes back through data.getData() under GALLERY_PHOTO_REQUEST.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                dialog.dismiss();
                photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileprovider);
                ActivityChat.this.startActivityForResult(Intent.createChooser(photoPickerIntent, "Select File"), GALLERY_PHOTO_REQUEST);
            }
        });

        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File photoFile = null;
                try {
                    photoFile = ImageFunctions.createImageFile(activity);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                }
                Constants.imageFilePath = photoFile.getPath();
                // The camera receives a content URI from the app's FileProvider authority and,
                // through EXTRA_OUTPUT, writes the full-size photo into photoFile.
                // TAKE_PHOTO_REQUEST then compresses the file at Constants.imageFilePath.
                Uri photoURI = FileProvider.getUriForFile(getBaseContext(),
                        "com.valtevik.kitapsozleri.GenericFileProvider",
                        photoFile);
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                dialog.dismiss();
                ActivityChat.this.startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST);
            }
        });

        dialog.show();

    }

    /**
     * Asks DBFunctions, off the main thread, to notify userid with this user's name followed by
     * the message_notify text, titled with the app name. The result is discarded.
     */
    public void sendMessageNotify(String userid) {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            String userId;
            public GetDataJSON(String userId){
                this.userId = userId;
            }

            @Override
            protected String doInBackground(String... params) {

                DBFunctions handler = new DBFunctions();
                return handler.sendMessageNotify(this.userId, Constants.myUserInfo.getUserName() + getResources().getString(R.string.message_notify), getResources().getString(R.string.app_name));

            }

            @Override
            protected void onPostExecute(String result) {

            }
        }

        new GetDataJSON(userid).execute();
    }

    /**
     * Compresses the picked or captured file in the background, then opens ActivityImageCrop with
     * the new path and type chat_images under request code 99, which onActivityResult turns into
     * an upload. Empty or null input returns null without compressing.
     */
    public class ImageCompression extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            if (params.length == 0 || params[0] == null)
                return null;

            return ImageFunctions.compressImage(params[0]);
        }

        @Override
        protected void onPostExecute(String imagePath) {
            // imagePath is path of new compressed image.

            Intent intent = new Intent(activity, ActivityImageCrop.class);
            File imagefile = new File(imagePath);
            intent.putExtra("image_path", imagefile.getAbsolutePath());
            intent.putExtra("type", "chat_images");
            startActivityForResult(intent, 99);
        }
    }

    /**
     * Routes results in the order of the image flow. Gallery and camera results both go to
     * ImageCompression, and 99 is the crop screen returning. Any result other than RESULT_OK is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case GALLERY_PHOTO_REQUEST:
                if (resultCode == RESULT_OK) {
                    String imageFilename = "kitapp";
                    // Gallery content is first copied into internal storage under the name kitapp,
                    // so compression works on a local file path.
                    String url = ImageFunctions.copyFileToInternalStorage(data.getData(), imageFilename, context);
                    new ImageCompression().execute(url);
                }
                break;

            case TAKE_PHOTO_REQUEST:
                if (resultCode == RESULT_OK) {
                    // The camera already wrote into the file whose path showImagePopup stored, so
                    // that path is compressed directly.
                    new ImageCompression().execute(Constants.imageFilePath);
                }
                break;

            case 99:
                if (resultCode == RESULT_OK) {
                    // The crop result comes back through Constants.bytesCroppedMain, not through
                    // the intent. The bytes are decoded, re-encoded as JPEG at quality 100, then
                    // encoded as Base64 with DEFAULT flags, which insert line breaks, before the
                    // upload.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(Constants.bytesCroppedMain, 0, Constants.bytesCroppedMain.length);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    String ConvertImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

                    ImageUploadToServerFunction(ConvertImage);
                }

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Handles request code 1 only: a grant opens the image popup straight away, and a denial
        // is just logged.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("value", "Permission Granted, Now you can use local drive .");
                showImagePopup();
            } else {
                Log.e("value", "Permission Denied, You cannot use local drive .");
            }
        }
    }

    @Override
    public void onStart()
    {
        /* Always call the superclass first*/
        super.onStart();
        // Marks this screen open and writes ONLINE to this user's own onlineStatus each time the
        // screen becomes visible.
        Constants.isActivityChatOpen = true;
        if (mAuth.getCurrentUser() != null) {
            mUsersDatabase.child(mCurrentUserId).child("onlineStatus").setValue(new UserOnlineStatus(UserOnlineStatusTypeEnum.ONLINE));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Constants.isActivityChatOpen = false;
        // Writes a last-seen status with the current milliseconds unless
        // Constants.isActivityHomeOpen is true. Android starts the next activity before stopping
        // this one, so a flag the next screen sets while starting is already visible here.
        if (mAuth.getCurrentUser() != null && !Constants.isActivityHomeOpen) {
            mUsersDatabase.child(mCurrentUserId).child("onlineStatus").setValue(new UserOnlineStatus(System.currentTimeMillis()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The partner's presence, the block and the message listeners end with the screen.
        mUsersDatabase.child(mChatUser).removeEventListener(mUserListener);
        // mBlockListener stays null when onCreate found no Constants.myUserInfo, so the check
        // skips removing a listener that was never added.
        if (mBlockListener != null) {
            mBlockRef.removeEventListener(mBlockListener);
        }
        DatabaseReference messageRef = mMessageDatabase.child(mCurrentUserId).child(mChatUser);
        for (ChildEventListener listener : mMessageListeners) {
            messageRef.removeEventListener(listener);
        }
    }

    private void refactorTable() {
        final List<String> completeList = new ArrayList<String>();
        FirebaseDatabase.getInstance().getReference().child("MessagesTable-tr").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for(DataSnapshot data:snapshot.getChildren()){
                    String senderKey = data.getKey();
                    for(DataSnapshot data2: data.getChildren()){
                        String receiverKey = data2.getKey();

                        String complete = AMLFunctions.createMessageTableKey(senderKey, receiverKey);
                        if(!completeList.contains(complete)){
                            completeList.add(complete);
                            for(DataSnapshot data3: data2.getChildren()) {
                                try {
                                    ChatMessage message = data3.getValue(ChatMessage.class);

                                    mMessageDatabase.child(complete).child(data3.getKey()).setValue(message);
                                } catch (Exception e) {
                                }

                            }

                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

}
