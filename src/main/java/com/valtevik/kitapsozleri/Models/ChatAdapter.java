/*
 * Lists the current user's conversations in a RecyclerView, one row per ChatAdapterModel. Binding
 * reads the Chat's times to hide or show the row and style the preview. It then attaches a live
 * listener on the other user's node in the users table, which fills in name, picture, online icon
 * and the tap target. Each holder keeps the reference and listener it added, so a rebind can
 * detach the old one first. A long press offers deletion, which stores a new show time under the
 * current user's chat node and collapses the row.
 */
package com.valtevik.kitapsozleri.Models;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.valtevik.kitapsozleri.ActivityChat;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {

    /**
     * Rows in display order; the list is used as given and its size is the item count.
     */
    private List<ChatAdapterModel> chatList;
    /**
     * Static so the static holder class can reach it in setMessage for colours; each new adapter
     * overwrites it.
     */
    private static Context context;
    /**
     * Preview text for image messages, loaded from resources in the constructor and read by every
     * holder.
     */
    private static String sendImage = "";

    /**
     * Root of the chat table; per-user paths below it are chat/<own id>/<other user id>.
     */
    private DatabaseReference mChatDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_CHAT);
    private DatabaseReference mUsersDatabase;

    public ChatAdapter(List<ChatAdapterModel> chatList, Context context) {
        mChatDatabase.keepSynced(false);

        // Users table, where each child keyed by user id deserialises to User.
        mUsersDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_USERS);
        mUsersDatabase.keepSynced(false);

        this.chatList = chatList;
        this.context = context;
        this.sendImage = context.getString(R.string.send_image);
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View userViewLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chats, parent, false);

        return new ChatViewHolder(userViewLayout);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder chatViewHolder, int i) {
        // The other user's id: the key of the users node to watch and the id passed to the chat
        // screen.
        final String chatUserId = chatList.get(i).getChatUser();
        Chat chat = chatList.get(i).getChat();

        // A holder may come from a row that was deleted (collapsed), so it is shown again unless
        // this chat itself is hidden.
        chatViewHolder.setVisible(chat.getLastChatMessage().getTime() > chat.getShow());
        chatViewHolder.setMessage(chat.getLastChatMessage(), chat.getSeen());

        // addValueEventListener fires once now and again on every change to the user node, so
        // online state, name, image and click target follow live data. The listener the holder
        // added for the chat it showed before is removed first.
        if (chatViewHolder.userListener != null)
            chatViewHolder.userRef.removeEventListener(chatViewHolder.userListener);
        chatViewHolder.userRef = mUsersDatabase.child(chatUserId);
        chatViewHolder.userListener = chatViewHolder.userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final User user = dataSnapshot.getValue(User.class);
                // a missing user node leaves the row as it is
                if (user == null)
                    return;

                chatViewHolder.setUserOnline(user.getOnlineStatus());
                chatViewHolder.setName(user.getName());
                chatViewHolder.setUserImage(user.getImageUrl(), context);
                // Set here rather than outside the callback because the intent needs the loaded
                // user's name and image URL.
                chatViewHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent chatIntent = new Intent(context, ActivityChat.class);
                        chatIntent.putExtra("user_id", chatUserId);
                        chatIntent.putExtra("user_name", user.getName());
                        chatIntent.putExtra("user_image", user.getImageUrl());
                        context.startActivity(chatIntent);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Set on every bind, replacing the previous row's handler on a reused holder.
        chatViewHolder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The menu is anchored to the row and inflated fresh on each long press.
                PopupMenu popup = new PopupMenu(context, chatViewHolder.mView);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_delete_chat, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_delete_chat:
                                // Hide the chat: only messages newer than "show" are listed. The
                                // listed chat keeps the same show time, so a rebind keeps it hidden.
                                chat.setShow(System.currentTimeMillis());
                                // Written next to seen at chat/<own id>/<other id>, so only the
                                // current user's copy of the chat is hidden.
                                mChatDatabase.child(AMLFunctions.getFirebaseID()).child(chatUserId).child("show").setValue(chat.getShow());
                                // Collapses the row at once without waiting for a rebind.
                                chatViewHolder.setVisible(false);

                                return true;
                            default:
                                // Other menu items are not handled and return false.
                                return false;
                        }
                    }
                });
                popup.show();
                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;
            }
        });
    }



    @Override
    public int getItemCount() {
        return chatList.size();
    }

    /**
     * Static, so it reaches the adapter's context and sendImage only through the static fields.
     */
    public static class ChatViewHolder extends RecyclerView.ViewHolder {
        View mView;
        /**
         * Used only to format the message time label.
         */
        private AMLFunctions amlFunctions;
        /**
         * Where the current user listener is attached; null until the first bind.
         */
        private DatabaseReference userRef;
        private ValueEventListener userListener;
        // the layout's own text colours, given back to a read chat
        private ColorStateList textColors;

        public ChatViewHolder(View itemView) {
            super(itemView);
            this.amlFunctions = new AMLFunctions();

            mView = itemView;
            // Read in the constructor, before any bind restyles message_time, so these are the
            // layout's colours.
            textColors = ((TextView) itemView.findViewById(R.id.message_time)).getTextColors();
        }
        /**
         * Collapses or restores the row. GONE together with a zero size keeps a hidden row from
         * taking space in the list, and showing it resets the size to wrap the content at full
         * width.
         */
        private void setVisible(boolean isShow)
        {
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams)this.itemView.getLayoutParams();
            if(isShow)
            {
                param.height = RecyclerView.LayoutParams.WRAP_CONTENT;

                param.width = RecyclerView.LayoutParams.MATCH_PARENT;
                this.itemView.setVisibility(View.VISIBLE);
            }
            else {
                this.itemView.setVisibility(View.GONE);
                param.height = 0;
                param.width = 0;
            }
            // The changed params are set again so the layout is requested with the new size.
            this.itemView.setLayoutParams(param);
        }

        public void setMessage(ChatMessage chatMessage, long seen)
        {
            TextView userStatusView = mView.findViewById(R.id.user_single_status);
            TextView userTimeView = mView.findViewById(R.id.message_time);

            // Only TEXT, QUOTE and IMAGE set the preview; any other type leaves the text the
            // holder last showed.
            if(chatMessage.getType().equals(MessageTypeEnum.TEXT))
                userStatusView.setText(chatMessage.getMessage());
            else if(chatMessage.getType().equals(MessageTypeEnum.QUOTE))
            {
                // The part before the first ~POST~ is the quote's own text. For example,
                // "Nice~POST~quote text" previews "Nice", and a message without the marker is
                // previewed whole.
                String[] words = chatMessage.getMessage().split("~POST~", -1);
                userStatusView.setText(words[0]);
            }
            else if(chatMessage.getType().equals(MessageTypeEnum.IMAGE))
                userStatusView.setText(sendImage);

            // Unread means the last message is later than seen. For example, with seen 1000 and
            // time 1500, the preview and time are bold and coloured; a read chat gets the plain
            // style and colours back, as its holder may have shown an unread one.
            if (chatMessage.getTime() > seen) {
                userStatusView.setTypeface(userStatusView.getTypeface(), Typeface.BOLD);
                userStatusView.setTextColor(context.getResources().getColor(R.color.tabseledtedtext));

                // The time takes the status view's typeface, which the previous line made bold.
                userTimeView.setTypeface(userStatusView.getTypeface(), Typeface.BOLD);
                userTimeView.setTextColor(context.getResources().getColor(R.color.tabseledtedtext));
            } else {
                // Typeface.create with NORMAL makes a non-bold typeface, since passing a bold one
                // with NORMAL would keep it bold.
                userStatusView.setTypeface(Typeface.create(userStatusView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                userStatusView.setTextColor(textColors);

                userTimeView.setTypeface(userStatusView.getTypeface(), Typeface.NORMAL);
                userTimeView.setTextColor(textColors);
            }

            userTimeView.setText(amlFunctions.getMessageTime(chatMessage.getTime()));
        }

        public void setName(String name) {
            TextView userNameView = mView.findViewById(R.id.user_single_name);
            userNameView.setText(name);
        }

        public void setUserImage(String thumb_image, Context appContext) {
            CircleImageView userImageView = mView.findViewById(R.id.user_single_image);

            // A null URL is treated as empty, so it gets the default picture.
            if (thumb_image == null)
                thumb_image = "";
            // Any exception thrown while starting a Glide load is ignored, and the picture stays
            // as it was.
            try {
                if (thumb_image.equals("")) {
                    Glide.with(appContext).load(R.drawable.user).diskCacheStrategy(DiskCacheStrategy.ALL).into(userImageView);
                } else {
                    // The default picture shows while the remote image loads.
                    Glide.with(appContext).load(thumb_image).placeholder(R.drawable.user).diskCacheStrategy(DiskCacheStrategy.ALL).into(userImageView);
                }
            }
            catch (Exception ex)
            {

            }
        }

        public void setUserOnline(UserOnlineStatus onlineStatus) {

            ImageView userOnlineView = mView.findViewById(R.id.user_single_online_icon);

            // Both ONLINE and TYPING count as online. INVISIBLE keeps the icon's space so the row
            // layout does not shift.
            // A user without an online status counts as offline.
            if (onlineStatus != null && (onlineStatus.getOnlineStatusType().equals(UserOnlineStatusTypeEnum.ONLINE) || onlineStatus.getOnlineStatusType().equals(UserOnlineStatusTypeEnum.TYPING)))
                userOnlineView.setVisibility(View.VISIBLE);
            else
                userOnlineView.setVisibility(View.INVISIBLE);

        }
    }
}
