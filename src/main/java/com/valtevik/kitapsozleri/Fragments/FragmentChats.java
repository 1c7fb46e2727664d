/*
 * Shows the signed-in user's chats as a live list, one row per child of that user's node under the
 * chat table, ordered by last-message time with the newest at the top. onCreateView sets up the
 * database references and the list, onStart builds a new FirebaseRecyclerAdapter over the query,
 * and onStop cleans it up, so the two calls must stay paired. Each bound row hides or shows itself
 * by comparing the last message time with the chat's "show" time, and fills the message preview
 * and unread styling through ChatsViewHolder. Each row also keeps a live listener on the other
 * user's node for name, image, online icon and the click that opens ActivityChat. The static
 * fields sendImage, activity and context carry fragment state into the static holder class.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.valtevik.kitapsozleri.ActivityChat;
import com.valtevik.kitapsozleri.ActivityMessageSettings;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.GlideApp;
import com.valtevik.kitapsozleri.Models.Chat;
import com.valtevik.kitapsozleri.Models.ChatMessage;
import com.valtevik.kitapsozleri.Models.MessageTypeEnum;
import com.valtevik.kitapsozleri.Models.User;
import com.valtevik.kitapsozleri.Models.UserOnlineStatus;
import com.valtevik.kitapsozleri.Models.UserOnlineStatusTypeEnum;
import com.valtevik.kitapsozleri.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class FragmentChats extends Fragment
{
    /**
     * Static so the static ChatsViewHolder can read it as the preview text for image messages; it
     * stays empty until onCreateView loads it from resources.
     */
    private static String sendImage = "";

    /**
     * Public and static so the holder's image click can pass it to AMLFunctions.gotoUserProfile;
     * each onCreateView overwrites it.
     */
    public static AppCompatActivity activity;
    private View mMainView;

    private RecyclerView mChatsList;
    public ActionBar actionBar;

    private DatabaseReference mChatsDatabase;
    private DatabaseReference mUsersDatabase;

    private FirebaseRecyclerAdapter<Chat, ChatsViewHolder> chatsAdapter;

    private SearchView searchView;

    /**
     * Read by the holder's image click listener; like activity, it is replaced on every
     * onCreateView.
     */
    private static Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // enable menu stuff
        setHasOptionsMenu(true);

        context = getContext();
        // The casts require the host to be an AppCompatActivity that has a support action bar.
        activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.show();
        mMainView = inflater.inflate(R.layout.fragment_chats, container, false);

        searchView = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());

        FirebaseAuth mAuth = FirebaseAuth.getInstance();

        // Requires a signed-in user, because getUid is called on the current user.
        String uid = mAuth.getCurrentUser().getUid();

        // Each child under this node is keyed by the other participant's user id, which
        // populateViewHolder reads back with getRef(position).getKey().
        mChatsDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_CHAT).child(uid);
        mChatsDatabase.keepSynced(false);

        mUsersDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_USERS);
        mUsersDatabase.keepSynced(false);

        LinearLayoutManager mLinearLayout = new LinearLayoutManager(getContext());
        // The query returns chats in ascending time order, so the newest arrives last. A reversed
        // layout that stacks from the end shows that last item at the top.
        mLinearLayout.setReverseLayout(true);
        mLinearLayout.setStackFromEnd(true);

        mChatsList = mMainView.findViewById(R.id.chat_list);
        mChatsList.setHasFixedSize(true);
        mChatsList.setLayoutManager(mLinearLayout);

        // Read in setMessage for IMAGE messages, whose text is not shown.
        sendImage = getString(R.string.send_image);
        // An interstitial ad is requested every time the view is created.
        AMLFunctions.showInterstitialAd(context);

        return mMainView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
            // Orders ascending by the nested time of each chat's last message.
            Query conQry = mChatsDatabase.orderByChild("lastChatMessage/time");

            // The adapter binds each snapshot as a Chat into a list_item_chats row and calls
            // populateViewHolder on every bind, including rebinds of recycled holders.
            chatsAdapter = new FirebaseRecyclerAdapter<Chat, ChatsViewHolder>(
                    Chat.class,
                    R.layout.list_item_chats,
                    ChatsViewHolder.class,
                    conQry) {
                @Override
                protected void populateViewHolder(final ChatsViewHolder chatsViewHolder, Chat chat, int position)
                {
                    // This key is the other user's id. It is used to look up the user, to open the
                    // chat, and as the path for the "show" write.
                    final String chatUserId = getRef(position).getKey();

                    // The user listener this holder added for the chat it showed before is
                    // removed, so that user's changes no longer reach this row.
                    if (chatsViewHolder.userListener != null)
                        chatsViewHolder.userRef.removeEventListener(chatsViewHolder.userListener);

                    if (chat.getLastChatMessage() != null)
                    {
                        // "show" is the time the chat was hidden. A chat
                        // reappears only when a later message arrives. For example, show=1000 and
                        // a last message at 900 keeps it hidden; a new message at 1200 shows it
                        // again.
                        if (chat.getLastChatMessage().getTime() > chat.getShow())
                        {
                            chatsViewHolder.setVisible(true);
                            // The chat's seen value decides whether the preview is drawn as
                            // unread.
                            chatsViewHolder.setMessage(chat.getLastChatMessage(), chat.getSeen(), context);
                        }
                        else
                        {
                            chatsViewHolder.setVisible(false);
                        }


                        // addValueEventListener keeps listening after the first result, until the
                        // holder is rebound. Each later change to the user reapplies the name,
                        // image, online icon and click target.
                        chatsViewHolder.userRef = mUsersDatabase.child(chatUserId);
                        // The listener is stored with its reference so the next bind of this
                        // holder can remove it.
                        chatsViewHolder.userListener = chatsViewHolder.userRef.addValueEventListener(new ValueEventListener()
                        {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot)
                            {
                                // getValue returns null when the user node does not exist; the row
                                // is then left as it is.
                                final User user = dataSnapshot.getValue(User.class);
                                if (user == null)
                                    return;

                                // getContext() may be null once the fragment is detached.
                                // setUserImage checks for this and then does nothing.
                                chatsViewHolder.setUserOnline(user.getOnlineStatus());
                                chatsViewHolder.setName(user.getName());
                                chatsViewHolder.setUserImage(user, getContext());

                                // The open-chat click is set only once the user has loaded,
                                // because the intent carries the user's name and full image URL.
                                chatsViewHolder.mView.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        Intent chatIntent = new Intent(getContext(), ActivityChat.class);
                                        chatIntent.putExtra("user_id", chatUserId);
                                        chatIntent.putExtra("user_name", user.getName());
                                        chatIntent.putExtra("user_image", user.getImageUrl());
                                        startActivity(chatIntent);
                                    }
                                });

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError)
                            {
                            }
                        });

                        // A long press opens a one-item menu that hides the chat.
                        chatsViewHolder.mView.setOnLongClickListener(new View.OnLongClickListener()
                        {
                            @Override
                            public boolean onLongClick(View view)
                            {
                                PopupMenu popupMenu = new PopupMenu(getContext(), chatsViewHolder.mView);
                                popupMenu.getMenuInflater().inflate(R.menu.menu_delete_chat, popupMenu.getMenu());
                                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                                {
                                    public boolean onMenuItemClick(MenuItem item)
                                    {
                                        switch (item.getItemId())
                                        {
                                            case R.id.action_delete_chat:
                                                // Writing the current time to "show" hides the chat
                                                // until a message newer than this moment arrives.
                                                // setVisible hides the row at once, without waiting
                                                // for the adapter to rebind it.
                                                mChatsDatabase.child(chatUserId).child("show").setValue(System.currentTimeMillis());
                                                chatsViewHolder.setVisible(false);
                                                return true;
                                            default:
                                                return false;
                                        }
                                    }
                                });
                                popupMenu.show();
                                return true;
                            }
                        });
                    }
                }
            };

            // Each onStart sets a new adapter, replacing the one that onStop cleaned up.
            mChatsList.setAdapter(chatsAdapter);
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // onStart builds a new adapter, so this one stops listening to the query.
        if (chatsAdapter != null)
            chatsAdapter.cleanup();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // The title is reset each time the fragment resumes, since other screens share the
            // same action bar.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setTitle(getResources().getString(R.string.title_chats));
            actionBar.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first removes items that the host or an earlier fragment put in the menu, so
        // only menu_chats is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_chats, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
         if (item.getItemId() == R.id.action_settings)
        {
            Intent settingsIntent = new Intent(getActivity(), ActivityMessageSettings.class);
            startActivity(settingsIntent);
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * FirebaseUI creates this holder reflectively from the class passed to the adapter, so it must
     * be a public static class with a View constructor.
     */
    public static class ChatsViewHolder extends RecyclerView.ViewHolder
    {
        View mView;
        private AMLFunctions amlFunctions;
        /**
         * This reference and listener pair belongs to the last bind. populateViewHolder removes
         * the listener before it attaches a new one.
         */
        private DatabaseReference userRef;
        private ValueEventListener userListener;
        // the layout's own text colours, given back to a read chat
        private ColorStateList textColors;

        public ChatsViewHolder(View itemView)
        {
            super(itemView);
            amlFunctions = new AMLFunctions();
            mView = itemView;
            // These colours are captured at construction, before any unread styling, so they are
            // the layout's defaults.
            textColors = ((TextView) itemView.findViewById(R.id.message_time)).getTextColors();
        }

        /**
         * Hiding sets GONE and a zero size so the row takes no space in the list. Showing restores
         * wrap-content height and full width.
         */
        private void setVisible(boolean isVisible)
        {
            final RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) itemView.getLayoutParams();

            if (isVisible)
            {
                param.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                param.width = RecyclerView.LayoutParams.MATCH_PARENT;
                itemView.setVisibility(View.VISIBLE);
            }
            else
            {
                itemView.setVisibility(View.GONE);
                param.height = 0;
                param.width = 0;
            }
            itemView.setLayoutParams(param);
        }

        public void setMessage(ChatMessage chatMessage, long lastSeen, Context context)
        {
            TextView mUserStatusView = mView.findViewById(R.id.user_single_status);
            TextView mMessageTimeView = mView.findViewById(R.id.message_time);

            // Only TEXT, QUOTE and IMAGE set the preview. Any other type leaves the text from the
            // previous bind.
            if (chatMessage.getType().equals(MessageTypeEnum.TEXT))
            {
                mUserStatusView.setText(chatMessage.getMessage());
            }
            else if (chatMessage.getType().equals(MessageTypeEnum.QUOTE))
            {
                // Only the part before the first "~POST~" marker is shown. For example,
                // "hello~POST~rest" shows "hello".
                mUserStatusView.setText(chatMessage.getMessage().split("~POST~")[0]);
            }
            else if (chatMessage.getType().equals(MessageTypeEnum.IMAGE))
            {
                mUserStatusView.setText(sendImage);
            }

            // lastSeen is the chat's "seen" value. A message newer than it is drawn bold in the
            // highlight colour; otherwise the plain style and colours come back, as the holder
            // may have shown an unread chat.
            if (chatMessage.getTime() > lastSeen)
            {
                mUserStatusView.setTypeface(mUserStatusView.getTypeface(), Typeface.BOLD);
                mUserStatusView.setTextColor(context.getResources().getColor(R.color.tabseledtedtext));
                // The time view takes the status view's typeface, which has just been made bold,
                // so both lines match.
                mMessageTimeView.setTypeface(mUserStatusView.getTypeface(), Typeface.BOLD);
                mMessageTimeView.setTextColor(context.getResources().getColor(R.color.tabseledtedtext));
            }
            else
            {
                // Typeface.create with NORMAL builds a non-bold face from the current one. Passing
                // NORMAL to setTypeface alone would keep a face that is already bold.
                mUserStatusView.setTypeface(Typeface.create(mUserStatusView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                mUserStatusView.setTextColor(textColors);
                mMessageTimeView.setTypeface(mUserStatusView.getTypeface(), Typeface.NORMAL);
                mMessageTimeView.setTextColor(textColors);
            }

            // AMLFunctions.getMessageTime formats the message timestamp for display.
            mMessageTimeView.setText(amlFunctions.getMessageTime(chatMessage.getTime()));
        }

        public void setName(String name)
        {

            TextView mUserNameView = mView.findViewById(R.id.user_single_name);
            mUserNameView.setText(name);

        }



        /**
         * Nothing is loaded when context is null, which happens after the fragment is detached.
         */
        public void setUserImage(final User user, Context context)
        {
            if (context != null)
            {
                CircleImageView mUserImageView = mView.findViewById(R.id.user_single_image);

                if (user.getImageUrlThumb() == null)
                {
                    user.setImageUrl("");
                }

                if (context != null)
                {
                    // Glide loads the thumbnail URL into the round image, caches both source and
                    // result on disk, and shows nouser until the image is ready.
                    GlideApp.with(context)
                            .load(user.getImageUrlThumb())
                            .placeholder(R.drawable.nouser)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(mUserImageView);
                }

                // Tapping the avatar opens the user's profile using the fragment's static activity
                // and context.
                mUserImageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AMLFunctions.gotoUserProfile(activity, FragmentChats.context, user.getId(), user.getName(), user.getImageUrlThumb(), user.getFirebaseID());
                    }
                });
            }
        }

        public void setUserOnline(UserOnlineStatus userOnlineStatus)
        {
            ImageView userOnlineView = mView.findViewById(R.id.user_single_online_icon);

            // The icon counts TYPING as online, and a user without an online status as offline.
            // INVISIBLE keeps the icon's space, so the row layout does not shift.
            if (userOnlineStatus != null && (userOnlineStatus.getOnlineStatusType().equals(UserOnlineStatusTypeEnum.ONLINE)|| userOnlineStatus.getOnlineStatusType().equals(UserOnlineStatusTypeEnum.TYPING)))
            {
                userOnlineView.setVisibility(View.VISIBLE);
            }
            else
            {
                userOnlineView.setVisibility(View.INVISIBLE);
            }
        }

    }
}
