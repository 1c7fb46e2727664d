/*
 * Shows the messages of one conversation in a RecyclerView, choosing one of seven layouts from
 * each message's type and whether the current user sent it. Binding fills date separators, text,
 * quote cards and images. Each bound message from the other user writes the current time as the
 * current user's seen time for this chat. For the current user's own messages, each holder
 * attaches a live listener on the other user's seen time to show or hide the read tick, detaching
 * its previous listener first.
 */
package com.valtevik.kitapsozleri.Models;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.valtevik.kitapsozleri.ActivityUserImage;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.GlideApp;
import com.valtevik.kitapsozleri.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    /**
     * Messages in display order, date separator entries included; read by position in every
     * callback.
     */
    private List<ChatMessage> mChatMessageList;
    /**
     * View type codes returned by getItemViewType and mapped to layouts in onCreateViewHolder.
     */
    private static final int LAYOUT_ME = 1;
    private static final int LAYOUT_OTHER = 2;
    private static final int LAYOUT_ME_IMAGE = 3;
    private static final int LAYOUT_OTHER_IMAGE = 4;
    private static final int LAYOUT_ME_POST = 5;
    private static final int LAYOUT_OTHER_POST = 6;
    private static final int LAYOUT_DATE = 7;
    /**
     * The other user's id, used as a key in both users' chat nodes.
     */
    private String chatUser;

    private DatabaseReference mChatDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_CHAT);

    /**
     * Looks up every field view in any layout; views absent from a layout stay null, and binding
     * only touches the ones its type uses.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView messageText;
        public TextView txtTime;
        public ImageView messageImage;
        public ImageView seenImage;
        public TextView txtDate;
        public TextView txtPost;
        public ImageView imgUserImage;
        public TextView txtUserName;
        // the seen listener this holder added for its own message, removed when it is rebound
        private DatabaseReference seenRef;
        private ValueEventListener seenListener;

        public MessageViewHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.textview_message);
            txtTime = itemView.findViewById(R.id.textview_time);
            messageImage = itemView.findViewById(R.id.img_message);
            seenImage = itemView.findViewById(R.id.img_seen);
            txtDate = itemView.findViewById(R.id.textview_date);
            txtPost = itemView.findViewById(R.id.txt_post);
            imgUserImage = itemView.findViewById(R.id.img_user);
            txtUserName = itemView.findViewById(R.id.txt_username);
        }
    }

    public MessageAdapter(List<ChatMessage> mChatMessageList, String chatUser) {
        mChatDatabase.keepSynced(false);

        this.mChatMessageList = mChatMessageList;
        this.chatUser = chatUser;
    }

    /**
     * Each known view type gets its own layout; an unknown one, such as -1 from getItemViewType,
     * gives a null holder.
     */
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MessageViewHolder holder;

        View view;

        if (viewType == LAYOUT_ME)
        {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_message_me, parent, false);
            holder = new MessageViewHolder(view);
        } else if (viewType == LAYOUT_OTHER)
            {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_message_other, parent, false);
                holder = new MessageViewHolder(view);
            }
            else if (viewType == LAYOUT_ME_IMAGE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_message_me_image, parent, false);
                holder = new MessageViewHolder(view);
            } else if (viewType == LAYOUT_OTHER_IMAGE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_message_other_image, parent, false);
                holder = new MessageViewHolder(view);
            }
            else if (viewType == LAYOUT_ME_POST) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_message_me_post, parent, false);
                holder = new MessageViewHolder(view);
            }
            else if (viewType == LAYOUT_OTHER_POST) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_message_other_post, parent, false);
                holder = new MessageViewHolder(view);
            }
            else if (viewType == LAYOUT_DATE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_message_date, parent, false);
                holder = new MessageViewHolder(view);
            }
            else
            {
                holder = null;
            }

        return holder;
    }


    /**
     * DATE entries are checked before the sender, so a date row is the same for both sides; the
     * rest split on the sender id and then on TEXT, IMAGE or QUOTE.
     */
    @Override
    public int getItemViewType(int position) {
        if (mChatMessageList.get(position).getType().equals(MessageTypeEnum.DATE))
            return LAYOUT_DATE;
        else if (mChatMessageList.get(position).getFrom().equals(AMLFunctions.getFirebaseID()))
        {
            if (mChatMessageList.get(position).getType().equals(MessageTypeEnum.TEXT))
                return LAYOUT_ME;
            else if (mChatMessageList.get(position).getType().equals(MessageTypeEnum.IMAGE))
                return LAYOUT_ME_IMAGE;
            else if (mChatMessageList.get(position).getType().equals(MessageTypeEnum.QUOTE))
                return LAYOUT_ME_POST;
        } else
        {
            if (mChatMessageList.get(position).getType().equals(MessageTypeEnum.TEXT))
                return LAYOUT_OTHER;
            else if (mChatMessageList.get(position).getType().equals(MessageTypeEnum.IMAGE))
                return LAYOUT_OTHER_IMAGE;
            else if (mChatMessageList.get(position).getType().equals(MessageTypeEnum.QUOTE))
                return LAYOUT_OTHER_POST;

        }

        // Reached for any other type, such as NONE.
        return -1;

    }


    @Override
    public void onBindViewHolder(MessageViewHolder viewHolder, int i) {
        // Final so the listeners below see this row's message.
        final ChatMessage chatMessage = mChatMessageList.get(i);

        // A date row only shows the day; no seen time is written for it.
        if (viewHolder.getItemViewType() == LAYOUT_DATE) {
            Date netDate = new Date(chatMessage.getTime());
            // Formats day.month.year in the device's default time zone, from the entry's time in
            // epoch milliseconds.
            SimpleDateFormat sfd = new SimpleDateFormat("dd.MM.yyyy");
            String result = sfd.format(netDate);

            viewHolder.txtDate.setText(result);

        } else {

            // Any bound message from the other user marks the chat as seen now at chat/<own
            // id>/<other id>/seen; this runs on every bind, including when scrolling back to old
            // messages.
            if (!chatMessage.getFrom().equals(AMLFunctions.getFirebaseID()))
                mChatDatabase.child(AMLFunctions.getFirebaseID()).child(chatUser).child("seen").setValue(System.currentTimeMillis());

            // Own messages in any of the three own layouts get the tick; the other user's rows
            // have no listener.
            if (viewHolder.getItemViewType() == LAYOUT_ME || viewHolder.getItemViewType() == LAYOUT_ME_IMAGE || viewHolder.getItemViewType() == LAYOUT_ME_POST) {
                // For own messages the other user's seen time for this chat decides the tick. For
                // example, a message at 1500 with seen 1200 shows no tick, and with seen 1600 it
                // shows one. The listener of the message this holder showed before is removed
                // first, so only this message's time sets the tick.
                if (viewHolder.seenListener != null)
                    viewHolder.seenRef.removeEventListener(viewHolder.seenListener);
                // The other user's seen time for this chat, stored under their own id with the
                // current user's id as the key.
                viewHolder.seenRef = mChatDatabase.child(chatUser).child(AMLFunctions.getFirebaseID()).child("seen");
                viewHolder.seenListener = viewHolder.seenRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A missing value counts as 0, so no message with a positive time gets a
                        // tick.
                        long seenTime = 0;
                        // The stored number comes back from Firebase as a Long, which the cast
                        // unboxes.
                        if (dataSnapshot.getValue() != null) seenTime = (long) dataSnapshot.getValue();

                        if (chatMessage.getTime() > seenTime)
                            viewHolder.seenImage.setVisibility(View.INVISIBLE);
                        else
                            viewHolder.seenImage.setVisibility(View.VISIBLE);


                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }

            // Every non-date row shows its time as 24-hour hours and minutes.
            Date netDate = new Date(chatMessage.getTime());
            SimpleDateFormat sfd = new SimpleDateFormat("HH:mm");
            String result = sfd.format(netDate);

            viewHolder.txtTime.setText(result);

            if (chatMessage.getType().equals(MessageTypeEnum.TEXT)) {
                viewHolder.messageText.setText(chatMessage.getMessage());
            } else if (chatMessage.getType().equals(MessageTypeEnum.QUOTE)) {
                // Quote parts: message text, post, user name, user image URL
                String[] words = chatMessage.getMessage().split("~POST~", -1);


                // For example, a message with three markers splits into four parts and fills all
                // fields; with one marker, the user name is empty and the image is cleared.
                viewHolder.messageText.setText(words[0]);
                // The -1 limit keeps trailing empty parts, and the length checks give empty text
                // where parts are missing.
                viewHolder.txtPost.setText(words.length > 1 ? words[1] : "");
                viewHolder.txtUserName.setText(words.length > 2 ? words[2] : "");
                if (words.length > 3)
                    GlideApp.with(viewHolder.imgUserImage.getContext()).load(words[3]).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.imgUserImage);
                else
                    GlideApp.with(viewHolder.imgUserImage.getContext()).clear(viewHolder.imgUserImage);
            } else {
                // With TEXT and QUOTE handled and DATE rows bound above, this branch handles
                // IMAGE; the message text is the image URL.
                GlideApp.with(viewHolder.messageImage.getContext()).load(chatMessage.getMessage()).placeholder(R.drawable.loading_animation).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.messageImage);
                // Tapping opens ActivityUserImage with the same URL under IMAGE_URL.
                viewHolder.messageImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent userImage = new Intent(viewHolder.messageImage.getContext(), ActivityUserImage.class);
                        userImage.putExtra("IMAGE_URL", chatMessage.getMessage());
                        viewHolder.messageImage.getContext().startActivity(userImage);
                    }
                });

            }
        }
    }


    @Override
    public int getItemCount() {
        return mChatMessageList.size();
    }
}
