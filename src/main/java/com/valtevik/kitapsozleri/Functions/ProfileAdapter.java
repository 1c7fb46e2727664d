/*
 * Shows one user's profile in a RecyclerView: adapter position 0 is a header with counts, bio and
 * action buttons, positions 1 to n are the posts in listPosts, and the last position is a loading
 * row. The header is filled from ProfileInfo and UserInfo. Firebase reads set the isBlockedByMe
 * and isUserNull flags, and these decide whether the reply, message and follow taps go ahead.
 * Follow, like, notify and delete requests run in AsyncTasks through DBFunctions, and their
 * onPostExecute updates the shared header, the post items and the views on the UI thread.
 * isProfile chooses between the own-profile header layout and the other-user header layout.
 */
package com.valtevik.kitapsozleri.Functions;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.CallbackManager;
import com.facebook.login.LoginBehavior;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.valtevik.kitapsozleri.ActivityChat;
import com.valtevik.kitapsozleri.ActivityEditProfile;
import com.valtevik.kitapsozleri.ActivityHome;
import com.valtevik.kitapsozleri.ActivityUserImage;
import com.valtevik.kitapsozleri.Fragments.FragmentFollow;
import com.valtevik.kitapsozleri.Fragments.FragmentLikers;
import com.valtevik.kitapsozleri.Fragments.FragmentProfile;
import com.valtevik.kitapsozleri.Fragments.FragmentUserComments;
import com.valtevik.kitapsozleri.Fragments.FragmentUserQuotes;
import com.valtevik.kitapsozleri.ListItems.PostsListItem;
import com.valtevik.kitapsozleri.Models.ProfileInfo;
import com.valtevik.kitapsozleri.Models.User;
import com.valtevik.kitapsozleri.Models.UserInfo;
import com.valtevik.kitapsozleri.Models.UserOnlineStatusTypeEnum;
import com.valtevik.kitapsozleri.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.util.List;

/**
 * Rows are laid out as header, then posts, then loading, so getItemCount is listPosts.size() plus
 * two. Every conversion between an adapter position and a list index adds or subtracts one.
 */
public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Supplies the header counts and the iFollow string. SetFollowTask overwrites iFollow with the
     * server reply, and setFollowButtons and the follow click read it.
     */
    ProfileInfo header;
    /**
     * The post at list index i appears at adapter position i + 1. deletePost removes entries from
     * this list, and the header checks its size when a header holder is created.
     */
    List<PostsListItem> listPosts;
    /**
     * Holds the last heart drawable set when a like or unlike animation ends.
     */
    private Drawable tempImage;

    /**
     * View type for adapter position 0.
     */
    private static final int TYPE_HEADER = 0;
    /**
     * View type for every position between the header and the loading row.
     */
    private static final int TYPE_ITEM = 1;
    /**
     * View type for the last position, listPosts.size() + 1.
     */
    private static final int TYPE_LOADING = 2;
    Fragment fragment;
    /**
     * Read only when the loading row is bound. Changing it through showLoading has no visible
     * effect until that row is bound again.
     */
    protected boolean showLoader = true;
    /**
     * Points at the shown user's node in the users table. Each bind of another user's header reads
     * it once to get the online status and to set isUserNull.
     */
    private DatabaseReference mUsersDatabase;
    /**
     * Root of the block table. The constructor reads block/<AMLFunctions id>/<shown id>, and the
     * header bind reads the reversed path.
     */
    private DatabaseReference mBlockDatabase;
    /**
     * Becomes true whenever any value exists under block/<AMLFunctions id>/<shown user id>. The
     * constructor's persistent listener keeps it current. A true value stops the reply, send
     * message and follow taps with a toast.
     */
    private boolean isBlockedByMe = false;
    /**
     * Starts true and becomes false only when the one-time users read returns a User object. Until
     * that happens, reply and send message show the null-user warning instead of acting.
     */
    private boolean isUserNull = true;
    private UserInfo userInfo;
    /**
     * When true, the header_profile layout is used, along with the sign-in, edit-profile and
     * Facebook views. When false, header_user is used, with the follow, message and online-dot
     * views. Views that belong to the other layout are never looked up and stay null.
     */
    private boolean isProfile;
    /**
     * Request code for the Google sign-in activity. The result comes back to the fragment's
     * activity-result handling under 9001.
     */
    private static final int RC_SIGN_IN = 9001;


    /**
     * Every background task in this adapter sends its server request through this one instance.
     */
    DBFunctions dbFunctions = new DBFunctions();
    private String mailAddress = "";
    private String username = "";
    private String userID = "";
    private String imageURL = "";
    /**
     * Replaced with a new CallbackManager each time an own-profile header holder is created.
     */
    CallbackManager callbackManager;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Receives the view and the adapter position from VHHeader.onClick. setClickListener sets it.
     */
    private ItemClickListener mClickListener;
    AMLFunctions amlFunctions;

    /**
     * Stores its arguments and builds the two Firebase references. It then registers a persistent
     * value listener on block/<AMLFunctions id>/<shown id>, so isBlockedByMe follows changes for
     * as long as that listener stays registered. _user.getFirebaseID() is used straight away here,
     * so it has to be available when the adapter is built.
     */
    public ProfileAdapter(UserInfo _user, ProfileInfo _header, List<PostsListItem> _listPosts, Fragment _fragment, GoogleApiClient mGoogleApiClient ,boolean _isProfile) {
        this.header = _header;
        this.listPosts = _listPosts;
        this.fragment = _fragment;
        this.mGoogleApiClient = mGoogleApiClient;
        this.userInfo = _user;
        this.isProfile = _isProfile;
        mUsersDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_USERS).child(_user.getFirebaseID());
        // keepSynced(false) means this user node is not kept fresh in Firebase's local cache.
        // Reads go to the server or use whatever is already cached.
        mUsersDatabase.keepSynced(false);
        mBlockDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_BLOCK);
        mBlockDatabase.keepSynced(false);
        mBlockDatabase.child(AMLFunctions.getFirebaseID()).child(_user.getFirebaseID()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only the presence of a value matters, not its content. A missing node gives a
                // null value and clears the flag.
                if (dataSnapshot.getValue() == null) {
                    isBlockedByMe = false;
                } else{
                    isBlockedByMe = true;
                }
            }

            // If the listener is cancelled, isBlockedByMe keeps its last value, which is false if
            // no data ever arrived.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Inflates a layout by view type. The header layout depends on isProfile, posts use
     * list_item_post, and the loading row uses view_loading. Each layout gets its own ViewHolder
     * class, and onBindViewHolder later tells them apart with instanceof.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_HEADER) {
            View v;
            if(isProfile) {
                 v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.header_profile, parent, false);
            }else{
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.header_user, parent, false);
            }

            return new VHHeader(v);
        } else if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_post, parent, false);

            return new VHItem(v);
        } else if (viewType == TYPE_LOADING) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_loading, parent, false);

            return new VHLoading(v);
        }
        // Only reached for a view type other than the three constants. getItemViewType never
        // returns such a value.
        throw new RuntimeException("there is no type that matches the type "
                + viewType + " + make sure your using types correctly");

    }

    /**
     * Takes a list index, not an adapter position, so a caller holding an adapter position has to
     * subtract one first.
     */
    private PostsListItem getItem(int position) {
        return listPosts.get(position);
    }

    /**
     * Chooses what to bind from the holder's class. The header takes its text from header and
     * userInfo and starts the Firebase reads. A post row takes its text, image, time and like
     * state from its list entry and wires its taps. The loading row only gets its visibility set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof VHHeader) {
            final VHHeader VHheader = (VHHeader) holder;

            // Each count is shown through String.valueOf, so this works whatever numeric or string
            // type the ProfileInfo field has.
            VHheader.txtFollowersCount.setText(String.valueOf(header.followersCount));
            VHheader.txtFollowingCount.setText(String.valueOf(header.followingCount));
            VHheader.txtAuthorsCount.setText(String.valueOf(header.authorsCount));
            VHheader.txtBooksCount.setText(String.valueOf(header.booksCount));
            VHheader.txtAddCount.setText(String.valueOf(header.addQuotesCount));
            VHheader.txtQuotesCount.setText(String.valueOf(header.quotesCount));
            VHheader.txtCommentCount.setText(String.valueOf(header.commentCount));
            VHheader.txtFavPostCount.setText(String.valueOf(header.favPostsCount));
            VHheader.txtPostCount.setText(String.valueOf(header.postsCount));

            // The birthday is written only when its formatted string differs from 01.01.1900.
            // Otherwise the TextView keeps whatever text it already has.
            if (!AMLFunctions.convertCalendarToString(userInfo.getBirthday()).equals("01.01.1900")) {
                VHheader.txtBirtday.setText(AMLFunctions.convertCalendarToString(userInfo.getBirthday()));
            }
            // An empty location or Instagram handle leaves the existing TextView text untouched.
            if (!userInfo.getLocation().equals("")) {
                VHheader.txtLocation.setText(String.valueOf(userInfo.getLocation()));
            }
            if (!userInfo.getInstagram().equals("")) {
                VHheader.txtInstagram.setText(String.valueOf(userInfo.getInstagram()));
            }
            VHheader.txtBio.setText(userInfo.getBioText());
            VHheader.txtBioName.setText(userInfo.getBioBookName());

            // The handle is copied into a final local so the click listener can build its URLs
            // from the value held at bind time.
            final String instagram = userInfo.getInstagram();
            if (!instagram.equals("")) {
                VHheader.txtInstagram.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The /_u/ URL is restricted to the Instagram package. If that app is
                        // missing, startActivity throws ActivityNotFoundException, and the catch
                        // opens the plain profile URL without a package so any browser can handle
                        // it.
                        Uri uri = Uri.parse("http://instagram.com/_u/" + instagram + "/");
                        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

                        likeIng.setPackage("com.instagram.android");

                        try {
                            fragment.startActivity(likeIng);
                        } catch (ActivityNotFoundException e) {
                            fragment.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://instagram.com/" + instagram + "/")));
                        }
                    }
                });
            } else {
                // When there is no handle, the text is set back to the default typeface.
                VHheader.txtInstagram.setTypeface(Typeface.DEFAULT);
            }

            // A tap on the avatar opens ActivityUserImage with the full image URL. If the URL is
            // empty, the tap does nothing.
            VHheader.imgProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!userInfo.getProfileImageURL().equals("")) {
                        Intent mIntent = new Intent(fragment.getContext(), ActivityUserImage.class);
                        mIntent.putExtra("IMAGE_URL", userInfo.getProfileImageURL());
                        fragment.startActivity(mIntent);
                    }

                }
            });

            // The bio block is hidden when the bio quote id is empty or is the literal string
            // "null".
            if (userInfo.getBioQuoteID().isEmpty() || userInfo.getBioQuoteID().equals("null")) {
                VHheader.lytBio.setVisibility(View.GONE);
            } else {
                VHheader.lytBio.setVisibility(View.VISIBLE);
            }

            // Runs only when the shown user id differs from Constants.myUserInfo's id. On your own
            // profile the follow state, the online dot and the block checks are all skipped.
            if (!TextUtils.equals(Constants.myUserInfo.getUserID(), userInfo.getUserID())) {
                // Draws the follow button from the current iFollow right away. The block check
                // below may draw it again or hide it.
                setFollowButtons(VHheader.btnFollow, VHheader.txtFollow);
                // The Firebase reads need a usable key, so they are skipped for a null id, an
                // empty id or the literal "null".
                if (userInfo.getFirebaseID() != null && !userInfo.getFirebaseID().equals("") && !userInfo.getFirebaseID().equals("null")) {
                    // A one-time read of the user node. A status of ONLINE or TYPING shows the
                    // online dot, and any other status hides it.
                    mUsersDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            final User _user = dataSnapshot.getValue(User.class);
                            // No User object at that node marks the user as missing, which makes
                            // reply and send message show the null-user warning.
                            if (_user == null) {
                                isUserNull = true;
                                VHheader.imgOnline.setVisibility(View.GONE);
                            } else {
                                isUserNull = false;
                                if (_user.getOnlineStatus().getOnlineStatusType().equals(UserOnlineStatusTypeEnum.ONLINE) || _user.getOnlineStatus().getOnlineStatusType().equals(UserOnlineStatusTypeEnum.TYPING)) {
                                    VHheader.imgOnline.setVisibility(View.VISIBLE);
                                } else {
                                    VHheader.imgOnline.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    // Checks the reversed block path, block/<shown id>/<AMLFunctions id>. If any
                    // value exists there, follow, send message and the online dot are hidden. If
                    // not, the follow label is refreshed and both buttons are shown.
                    mBlockDatabase.child(userInfo.getFirebaseID()).child(AMLFunctions.getFirebaseID()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() == null) {
                                setFollowButtons(VHheader.btnFollow, VHheader.txtFollow);
                                VHheader.btnFollow.setVisibility(View.VISIBLE);
                                VHheader.btnSendMessage.setVisibility(View.VISIBLE);

                            } else {
                                VHheader.btnFollow.setVisibility(View.GONE);
                                VHheader.btnSendMessage.setVisibility(View.GONE);
                                VHheader.imgOnline.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }
        } else if (holder instanceof VHItem) {

            // Subtracts one because the header takes adapter position 0. For example, adapter
            // position 3 binds listPosts.get(2).
            final PostsListItem postsListItem = listPosts.get(position - 1);
            final VHItem vhItem = (VHItem) holder;
            vhItem.txtText.setText(postsListItem.text);
            vhItem.txtUserName.setText(postsListItem.userName);

            // Glide loads with high priority and shows the nouser placeholder. It caches both the
            // source and the transformed images on disk and shows a 10 percent thumbnail first.
            // Any exception is logged under the tag image_empty, and the image is left as it was.
            if (!postsListItem.userImageURL.equals("")) {
                try {
                    GlideApp.with(fragment.getContext())
                            .load(postsListItem.userImageURL)
                            .priority(Priority.HIGH)
                            .placeholder(R.drawable.nouser)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .thumbnail(0.1f)
                            .into(vhItem.imgUserImage);

                } catch (Exception e) {
                    Log.d("image_empty", "user_id:" + postsListItem.userImageURL + "-" + e.getMessage());

                }
            }

            // The checks run in order: a missing user is tested first, then isBlockedByMe. Only if
            // both pass is AMLFunctions.replyPost called with the shown user's Firebase id, name
            // and thumbnail, and the post text.
            vhItem.imgReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isUserNull) {
                        Toast.makeText(fragment.getContext(), fragment.getString(R.string.message_warning_null_user), Toast.LENGTH_SHORT).show();
                    } else if (isBlockedByMe) {
                        Toast.makeText(fragment.getContext(), fragment.getString(R.string.message_warning), Toast.LENGTH_SHORT).show();
                    } else {
                        AMLFunctions.replyPost(fragment, userInfo.getFirebaseID(), userInfo.getUserName(), userInfo.getProfileImageURLThumb(), postsListItem.text);
                    }
                }
            });

            //Time ago operation
            String timeAgo = null;
            // If getTimeAgo throws ParseException, timeAgo stays null, and setText(null) leaves
            // the TextView empty.
            try {
                timeAgo = AMLFunctions.getTimeAgo(postsListItem.dateTime, fragment.getContext());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            vhItem.txtTimeAgo.setText(timeAgo);

            // likeCount is a String, so setText shows it as text and does not treat it as a
            // resource id. The same string goes to FragmentLikers as LIKE_COUNT.
            vhItem.txtLikeCount.setText(postsListItem.likeCount);
            // The heart drawable comes from isLiked, which FavQuoteTask changes only when a
            // request succeeds.
            if (postsListItem.isLiked) {
                vhItem.imgLike.setImageDrawable(fragment.getContext().getResources().getDrawable(R.drawable.heart));
            } else {
                vhItem.imgLike.setImageDrawable(fragment.getContext().getResources().getDrawable(R.drawable.heartnot));
            }

            // A tap on the count adds FragmentLikers on top of R.id.container and puts it on the
            // back stack. Its OBJECT_TYPE of "4" matches the object type FavQuoteTask sends to
            // setLikeFav. commitAllowingStateLoss commits even after the activity has saved its
            // state, and in that case the transaction can be lost on restore instead of throwing.
            vhItem.txtLikeCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This local variable hides the fragment field, which is why the field is
                    // reached as ProfileAdapter.this.fragment below.
                    Fragment fragment = new FragmentLikers();
                    Bundle args = new Bundle();
                    args.putString("OBJECT_ID", postsListItem.postID);
                    args.putString("OBJECT_TYPE", "4");
                    args.putString("LIKE_COUNT", postsListItem.likeCount);
                    fragment.setArguments(args);

                    FragmentManager fragmentManager = ProfileAdapter.this.fragment.getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction().add(R.id.container, fragment, "likers").addToBackStack("likers")
                            .commitAllowingStateLoss();
                }
            });

            // On another user's profile the post menu is hidden. On your own profile the reply
            // icon is hidden. So delete can only be reached from your own posts.
            if (!TextUtils.equals(userInfo.getUserID(), Constants.myUserInfo.getUserID())) {
                vhItem.imgPostMenu.setVisibility(View.GONE);
            } else {
                vhItem.imgReply.setVisibility(View.GONE);
            }

            // Opens menu_post with the block item hidden. Only action_delete is handled, and any
            // other item returns false.
            vhItem.imgPostMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(ProfileAdapter.this.fragment.getContext(), vhItem.imgPostMenu);
                    popup.getMenuInflater().inflate(R.menu.menu_post, popup.getMenu());
                    popup.getMenu().findItem(R.id.action_block).setVisible(false);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {

                                case R.id.action_delete:
                                    // position is the adapter position captured at bind time, so
                                    // subtracting one gives the list index. deletePost rebinds the
                                    // rows after a removal, which keeps this value current.
                                    deletePost(position - 1);
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                    popup.show();
                }
            });

            // Both animations scale around the view's centre, because the pivot is at 0.5 of its
            // own width and height. The like animation grows from 0 to 1, and the dislike
            // animation shrinks from 1 to 0.
            final ScaleAnimation likeAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            final ScaleAnimation dislikeAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            likeAnimation.setDuration(200);
            // With fillAfter false, the heart returns to its normal scale after the 200 ms
            // animation, so the shrink does not leave it invisible.
            likeAnimation.setFillAfter(false);

            // Disabling clicks at the start stops a second tap from launching another request.
            // FavQuoteTask makes the heart clickable again on both success and failure.
            likeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    vhItem.imgLike.setClickable(false);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // The request is sent only after the animation ends, and the filled heart is
                    // shown before the server replies. If the request fails, FavQuoteTask puts
                    // back the heart that matches isLiked.
                    new FavQuoteTask(postsListItem, "notheader", vhItem.imgLike, vhItem.txtLikeCount).execute("1");
                    tempImage = fragment.getContext().getResources().getDrawable(R.drawable.heart);
                    vhItem.imgLike.setImageDrawable(tempImage);
                }
            });

            dislikeAnimation.setDuration(200);
            dislikeAnimation.setFillAfter(false);

            dislikeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    vhItem.imgLike.setClickable(false);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // Passes "0", so the task sends an unlike. The empty heart is shown right away
                    // and corrected if the request fails.
                    new FavQuoteTask(postsListItem, "notheader", vhItem.imgLike, vhItem.txtLikeCount).execute("0");
                    tempImage = fragment.getContext().getResources().getDrawable(R.drawable.heartnot);
                    vhItem.imgLike.setImageDrawable(tempImage);
                }
            });

            // isLiked is read at tap time to choose between unliking and liking.
            vhItem.imgLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (postsListItem.isLiked) {
                        vhItem.imgLike.startAnimation(dislikeAnimation);

                    } else {
                        vhItem.imgLike.startAnimation(likeAnimation);
                    }
                }
            });

        } else if (holder instanceof VHLoading) {
            // Visibility comes from showLoader at the moment of binding. The row keeps its space
            // in the list, and only its view is hidden.
            if (showLoader) {
                ((VHLoading) holder).itemView.setVisibility(View.VISIBLE);
            } else {
                ((VHLoading) holder).itemView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the type for a position. For example, with 3 posts the count is 5: position 0 is the
     * header, positions 1 to 3 are items for list indices 0 to 2, and position 4 is loading. With
     * no posts, position 1 is the loading row.
     */
    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        else if (position == listPosts.size() + 1) {
            return TYPE_LOADING;
        }
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    @Override
    public int getItemCount() {
        return listPosts.size() + 2; //1 Header,1 Loading
    }


    /**
     * The listener set here is called only from VHHeader.onClick.
     */
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface OnAdapterResult {
        void onAdapterResult(boolean result);
    }

    /**
     * Only sets the flag. The caller has to notify the adapter about the loading row at
     * listPosts.size() + 1 for the change to appear.
     */
    public void showLoading(boolean status) {
        showLoader = status;
    }

    /**
     * Looks up the views of list_item_post once per holder so each bind can reuse them.
     */
    class VHItem extends RecyclerView.ViewHolder {
        TextView txtText;
        TextView txtTimeAgo;
        TextView txtLikeCount;
        TextView txtUserName;
        CircleImageView imgUserImage;
        ImageView imgLike;
        ImageView imgPostMenu;
        ImageView imgReply;

        public VHItem(View itemView) {
            super(itemView);
            txtText = itemView.findViewById(R.id.txt_text);
            txtTimeAgo = itemView.findViewById(R.id.txt_time_ago);
            txtUserName = itemView.findViewById(R.id.txt_username);
            imgUserImage = itemView.findViewById(R.id.img_user);
            imgLike = itemView.findViewById(R.id.img_like);
            txtLikeCount = itemView.findViewById(R.id.txt_like_count);
            imgPostMenu = itemView.findViewById(R.id.img_post_menu);
            imgReply = itemView.findViewById(R.id.img_reply);

        }
    }

    /**
     * Has no child views. Binding toggles the visibility of the whole itemView.
     */
    class VHLoading extends RecyclerView.ViewHolder {
        public VHLoading(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the header views and attaches all of its click listeners once, when the holder is
     * created, and onBindViewHolder fills in the values. The listeners read userInfo, header and
     * the flags at tap time, so they act on the current values. Its own onClick passes taps on to
     * mClickListener.
     */
    class VHHeader extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtCommentCount;
        TextView txtFollowersCount;
        TextView txtFollowingCount;
        TextView txtAuthorsCount;
        TextView txtBooksCount;
        TextView txtQuotesCount;
        TextView txtPostCount;
        TextView txtFavPostCount;
        TextView txtAddCount;
        LinearLayout lytBooks;
        LinearLayout lytQuotes;
        LinearLayout lytAuthors;
        LinearLayout lytFavPosts;
        LinearLayout lytPosts;
        LinearLayout lytBio;
        LinearLayout lytUserQuotes;
        Button btnEditProfile;
        TextView txtLocation;
        TextView txtInstagram;
        TextView txtBirtday;
        RelativeLayout lytNoPost;
        HorizontalScrollView lytAddCounts;
        TextView txtSignUpWarning;
        TextView txtHasNoPost;
        CardView btnFollow;
        CardView btnSendMessage;
        TextView txtFollow;
        ImageView imgOnline;
        SignInButton btnGoogle;
        LoginButton btnFacebook;
        LinearLayout lytPerson;
        ImageView imgProfile;
        TextView txtUserName;
        LinearLayout lytProfileInfo;
        TextView txtBio;
        TextView txtBioName;
        TextView txtComment;
        LinearLayout lytComments;
        LinearLayout lytFollowers;
        LinearLayout lytFollowing;
        LinearLayout lytImages;

        VHHeader(View itemView) {
            super(itemView);

            txtCommentCount = itemView.findViewById(R.id.txt_comment_count);
            txtFollowersCount = itemView.findViewById(R.id.txt_followers_count);
            txtFollowingCount = itemView.findViewById(R.id.txt_following_count);
            txtAuthorsCount = itemView.findViewById(R.id.txt_authors_count);
            txtBooksCount = itemView.findViewById(R.id.txt_books_count);
            txtQuotesCount = itemView.findViewById(R.id.txt_quote_count);
            txtPostCount = itemView.findViewById(R.id.txt_post_count);
            txtFavPostCount = itemView.findViewById(R.id.txt_fav_post_count);
            txtQuotesCount = itemView.findViewById(R.id.txt_quote_count);
            txtAddCount = itemView.findViewById(R.id.txt_add_count);
            lytBooks = itemView.findViewById(R.id.lyt_books_count);
            lytQuotes = itemView.findViewById(R.id.lyt_quotes_count);
            lytAuthors = itemView.findViewById(R.id.lyt_authors_count);
            lytFavPosts = itemView.findViewById(R.id.lyt_fav_posts_count);
            lytPosts = itemView.findViewById(R.id.lyt_posts_count);
            lytBio = itemView.findViewById(R.id.lyt_bio);
            lytUserQuotes = itemView.findViewById(R.id.lyt_added_count);
            btnEditProfile = itemView.findViewById(R.id.button_edit_profile);
            txtLocation = itemView.findViewById(R.id.txt_location);
            txtInstagram = itemView.findViewById(R.id.txt_instagram);
            txtBirtday = itemView.findViewById(R.id.txt_birthdate);
            lytNoPost = itemView.findViewById(R.id.layout_no_post);
            lytAddCounts = itemView.findViewById(R.id.lyt_add_counts);
            txtSignUpWarning = itemView.findViewById(R.id.txt_sign_up_warning);
            txtHasNoPost = itemView.findViewById(R.id.txt_has_no_post);

            // These four views exist only in header_user, so they are looked up and wired only for
            // another user's profile.
            if (!isProfile) {
                btnFollow = itemView.findViewById(R.id.card_follow);
                btnSendMessage = itemView.findViewById(R.id.card_message);
                txtFollow = itemView.findViewById(R.id.txt_follow);
                imgOnline = itemView.findViewById(R.id.img_online);

                btnSendMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean canSend = true;
                        // Decides whether sending is allowed from the shown user's message
                        // restriction. With 0 anyone may send. With 1, sending needs
                        // getHeFollows() to be "1". With 2 messages are refused with a toast. Any
                        // other value refuses without a message.
                        switch (userInfo.getMessageRestriction()) {
                            case 0:
                                break;
                            case 1:
                                if (!userInfo.getHeFollows().equals("1")) {
                                    Toast.makeText(fragment.getContext(), fragment.getString(R.string.message_only_followed), Toast.LENGTH_SHORT).show();
                                    canSend = false;
                                }
                                break;
                            case 2:
                                Toast.makeText(fragment.getContext(), fragment.getString(R.string.user_doesnt_accept_messages), Toast.LENGTH_SHORT).show();
                                canSend = false;
                                break;
                            default:
                                canSend = false;
                                break;
                        }


                        // If the restriction allows it, a missing user is checked first, then
                        // isBlockedByMe. ActivityChat opens with the shown user's Firebase id,
                        // name and thumbnail only if both checks pass.
                        if (canSend) {
                            if (isUserNull) {
                                Toast.makeText(fragment.getContext(), fragment.getString(R.string.message_warning_null_user), Toast.LENGTH_SHORT).show();

                            } else if (isBlockedByMe) {
                                Toast.makeText(fragment.getContext(), fragment.getString(R.string.message_warning), Toast.LENGTH_SHORT).show();

                            } else {
                                Intent intent = new Intent(fragment.getContext(), ActivityChat.class);
                                intent.putExtra("user_id", userInfo.getFirebaseID());
                                intent.putExtra("user_name", userInfo.getUserName());
                                intent.putExtra("user_image", userInfo.getProfileImageURLThumb());
                                fragment.startActivity(intent);
                            }
                        }
                    }
                });

                // A blocked state only shows a toast. When iFollow is "1", a confirmation dialog
                // appears before SetFollowTask unfollows. Otherwise the follow is sent straight
                // away. The task itself chooses insert or delete from iFollow.
                btnFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isBlockedByMe) {
                            Toast.makeText(fragment.getContext(), fragment.getString(R.string.follow_warning), Toast.LENGTH_SHORT).show();

                        } else {
                            if (header.iFollow.equals("1")) {
                                new AlertDialog.Builder(fragment.getContext())
                                        .setMessage(fragment.getResources().getString(R.string.confirm_unfollow))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                new SetFollowTask(btnFollow, txtFollow).execute("");
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, null).show();
                            } else {
                                new SetFollowTask(btnFollow, txtFollow).execute("");
                            }
                        }
                    }
                });
            }

            // Decided once, from the list size when the header holder is created.
            if (listPosts.size() == 0) {
                lytNoPost.setVisibility(View.VISIBLE);
            } else {
                lytNoPost.setVisibility(View.GONE);
            }


            // Sign-in, edit-profile and Facebook views exist only in header_profile.
            if (isProfile) {

                btnGoogle = itemView.findViewById(R.id.button_google_sign_in);
                btnFacebook = itemView.findViewById(R.id.button_facebook_sign_in);
                btnGoogle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        googleSignIn();
                    }
                });
                // 0 is SignInButton.SIZE_STANDARD.
                btnGoogle.setSize(0);
                // An empty user id means no account. The edit button, the add counts and the
                // favourite posts are hidden, and the sign-up warning is shown.
                if (userInfo.getUserID().equals("")) {
                    btnEditProfile.setVisibility(View.GONE);
                    lytAddCounts.setVisibility(View.GONE);
                    lytFavPosts.setVisibility(View.GONE);
                    txtSignUpWarning.setVisibility(View.VISIBLE);
                    txtHasNoPost.setVisibility(View.GONE);
                } else {
                    txtSignUpWarning.setVisibility(View.GONE);
                }
                btnEditProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(fragment.getActivity(), ActivityEditProfile.class);
                        // ActivityEditProfile returns its result to the fragment under request
                        // code 98.
                        fragment.startActivityForResult(i, 98);
                    }
                });

                callbackManager = CallbackManager.Factory.create();
                // setFragment sends the Facebook login result to this fragment. The button asks
                // for the email and public_profile permissions, and WEB_ONLY forces the web login
                // dialog.
                btnFacebook.setFragment(fragment);
                btnFacebook.setReadPermissions("email", "public_profile");

                btnFacebook.setLoginBehavior(LoginBehavior.WEB_ONLY);

            }

            // Each favourites block passes its own index with the shown user's id: 0 for quotes, 1
            // for books, 2 for authors, and 3 for favourite posts below.
            lytQuotes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AMLFunctions.gotoFavorites(ProfileAdapter.this.fragment.getActivity(), 0, userInfo.getUserID());
                }
            });
            lytBooks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AMLFunctions.gotoFavorites(ProfileAdapter.this.fragment.getActivity(), 1, userInfo.getUserID());
                }
            });
            lytAuthors.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AMLFunctions.gotoFavorites(ProfileAdapter.this.fragment.getActivity(), 2, userInfo.getUserID());
                }
            });
            lytFavPosts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AMLFunctions.gotoFavorites(ProfileAdapter.this.fragment.getActivity(), 3, userInfo.getUserID());
                }
            });
            // Adds FragmentUserQuotes for the shown user on top of R.id.container and puts it on
            // the back stack.
            lytUserQuotes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new FragmentUserQuotes();
                    Bundle args = new Bundle();
                    args.putString("USER_ID", userInfo.getUserID());
                    fragment.setArguments(args);

                    FragmentManager fragmentManager = ProfileAdapter.this.fragment.getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction().add(R.id.container, fragment, "user_quotes").addToBackStack("user_quotes")
                            .commitAllowingStateLoss();
                }
            });

            lytPerson = itemView.findViewById(R.id.lyt_person);
            imgProfile = itemView.findViewById(R.id.img_profile);
            txtUserName = itemView.findViewById(R.id.txt_username);
            lytProfileInfo = itemView.findViewById(R.id.lyt_profile_info);
            txtBio = itemView.findViewById(R.id.txt_bio);
            txtBioName = itemView.findViewById(R.id.txt_bio_name);
            txtBioName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the book of the bio quote by its id, which userInfo gives at tap time.
                    AMLFunctions.gotoBook(ProfileAdapter.this.fragment.getActivity(), userInfo.getBioBookID());
                }
            });
            txtCommentCount = itemView.findViewById(R.id.txt_comment_count);
            txtComment = itemView.findViewById(R.id.txt_comment);
            lytComments = itemView.findViewById(R.id.lyt_comments);
            lytComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the comments list only when the count text is not "0". The arguments
                    // carry the user's id, thumbnail and name.
                    if (!txtCommentCount.getText().equals("0")) {
                        Fragment fragment = new FragmentUserComments();
                        Bundle args = new Bundle();
                        args.putString("USER_ID", userInfo.getUserID());
                        args.putString("USER_IMAGE", userInfo.getProfileImageURLThumb());
                        args.putString("USER_NAME", userInfo.getUserName());
                        fragment.setArguments(args);

                        FragmentManager fragmentManager = ProfileAdapter.this.fragment.getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().add(R.id.container, fragment, "user_comments").addToBackStack("user_comments")
                                .commitAllowingStateLoss();
                    }
                }
            });
            txtFollowersCount = itemView.findViewById(R.id.txt_followers_count);
            lytFollowers = itemView.findViewById(R.id.lyt_followers);
            // Opens FragmentFollow with TYPE set to FOLLOWERS, but only when the followers count
            // text is not "0".
            lytFollowers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!txtFollowersCount.getText().equals("0")) {
                        Fragment fragment = new FragmentFollow();
                        Bundle args = new Bundle();
                        args.putString("TYPE", "FOLLOWERS");
                        args.putString("USER_ID", userInfo.getUserID());
                        args.putString("USER_NAME", userInfo.getUserName());
                        fragment.setArguments(args);
                        FragmentManager fragmentManager = ProfileAdapter.this.fragment.getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().add(R.id.container, fragment, "frg_followers").addToBackStack("frg_followers")
                                .commitAllowingStateLoss();
                    }
                }
            });
            txtFollowingCount = itemView.findViewById(R.id.txt_following_count);
            lytFollowing = itemView.findViewById(R.id.lyt_following);
            // Same as the followers tap but with TYPE set to FOLLOWING, and it is skipped when the
            // following count text is "0".
            lytFollowing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!txtFollowingCount.getText().equals("0")) {
                        Fragment fragment = new FragmentFollow();
                        Bundle args = new Bundle();
                        args.putString("TYPE", "FOLLOWING");
                        args.putString("USER_ID", userInfo.getUserID());
                        args.putString("USER_NAME", userInfo.getUserName());
                        fragment.setArguments(args);
                        FragmentManager fragmentManager = ProfileAdapter.this.fragment.getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().add(R.id.container, fragment, "frg_following").addToBackStack("frg_following")
                                .commitAllowingStateLoss();
                    }
                }
            });
            txtAuthorsCount = itemView.findViewById(R.id.txt_authors_count);
            lytImages = itemView.findViewById(R.id.images_linear);
            lytBio = itemView.findViewById(R.id.lyt_bio);

            // An empty user id hides the person and profile-info blocks and shows both sign-in
            // buttons. It also clears and hides the name and the bio.
            if (userInfo.getUserID().isEmpty()) {
                lytPerson.setVisibility(View.GONE);
                lytProfileInfo.setVisibility(View.GONE);
                btnGoogle.setVisibility(View.VISIBLE);
                btnFacebook.setVisibility(View.VISIBLE);
                txtUserName.setText("");
                txtUserName.setVisibility(View.GONE);
                txtBio.setText("");
                txtBio.setVisibility(View.GONE);
                imgProfile.setVisibility(View.GONE);
            } else {
                // On your own profile, the name TextView is handed to FragmentProfile, so the
                // fragment must be a FragmentProfile whenever isProfile is true.
                if(isProfile) {
                    btnGoogle.setVisibility(View.GONE);
                    btnFacebook.setVisibility(View.GONE);
                    ((FragmentProfile) fragment).txtUserName = txtUserName;
                }
                lytPerson.setVisibility(View.VISIBLE);
                txtUserName.setText(userInfo.getUserName());
                txtUserName.setVisibility(View.VISIBLE);
                txtBio.setVisibility(View.VISIBLE);
                lytProfileInfo.setVisibility(View.VISIBLE);


                // The avatar thumbnail is loaded only when its URL is not empty. Otherwise the
                // layout's own image stays.
                if (!userInfo.getProfileImageURLThumb().equals("")) {

                    GlideApp.with(fragment.getContext())
                            .load(userInfo.getProfileImageURLThumb())
                            .placeholder(R.drawable.nouser)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .thumbnail(0.1f)
                            .into(imgProfile);
                }
            }
        }



        /**
         * getAdapterPosition gives the holder's current position, which is 0 for the header.
         */
        @Override
        public void onClick(View view) {
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Starts ActivityHome and finishes the fragment's current activity, which rebuilds the whole
     * screen.
     */
    public void refreshFragment() {
        Intent mIntent = new Intent(fragment.getActivity(), ActivityHome.class);
        fragment.startActivity(mIntent);
        fragment.getActivity().finish();
    }

    /**
     * Builds the Google sign-in intent from the GoogleApiClient passed in at construction, and
     * starts it from the fragment so the result arrives there under RC_SIGN_IN.
     */
    public void googleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        fragment.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Does nothing while the fragment is not attached, because fragment.getResources() throws in
     * that state. An iFollow of "1" shows the unfollow text and the profile_brand5 background. Any
     * other value shows follow with profile_brand_none. Before API 16 only the text changes.
     */
    public void setFollowButtons(CardView cardView, TextView txtFollow) {
        if (fragment.isAdded()) {
            if (header.iFollow.equals("1")) {
                txtFollow.setText(fragment.getResources().getText(R.string.unfollow));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    cardView.setBackground(fragment.getResources().getDrawable(R.drawable.profile_brand5));
            } else {
                txtFollow.setText(fragment.getResources().getText(R.string.follow));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    cardView.setBackground(fragment.getResources().getDrawable(R.drawable.profile_brand_none));
            }
        }
    }

    /**
     * Sends a follow or unfollow for the shown user in the background. The trimmed reply becomes
     * header.iFollow and the button is redrawn, and a reply of "1" also sends a follow
     * notification. If an exception is thrown, result stays null and nothing changes.
     */
    private class SetFollowTask extends AsyncTask<String, Void, String> {

        String result;
        CardView btnFollow;
        TextView txtFollow;

        public SetFollowTask(CardView btn, TextView txt) {
            this.btnFollow = btn;
            this.txtFollow = txt;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String action;
                // Only an iFollow of "0" inserts a follow. Any other value deletes it.
                if (header.iFollow.equals("0")) {
                    action = "insert";
                } else {
                    action = "delete";
                }
                result = dbFunctions.setFollow(action, Constants.myUserInfo.getUserID(), userInfo.getUserID());
                // Newlines are removed from the reply unless it is the exact string "error".
                if (!result.equals("error"))
                    result = result.replace("\n", "");
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null or empty reply leaves iFollow and the button as they were.
            if (result != null && !result.equals("")) {
                String followValue = result.trim();
                header.iFollow = followValue;
                setFollowButtons(btnFollow, txtFollow);
                if (followValue.equals("1")) {
                    sendFollowNotify();
                }
            }
        }
    }

    /**
     * Sends a follow notification to the shown user in the background. The message is the current
     * user's name followed by the follow_notify string, with the app name as the second text. If
     * the fragment is detached it returns without sending, and the reply is ignored.
     */
    public void sendFollowNotify() {

        class GetDataJSON extends AsyncTask<String, Void, String> {

            public GetDataJSON() {
            }

            @Override
            protected String doInBackground(String... params) {
                if (!fragment.isAdded()) {
                    return "";
                }
                return dbFunctions.sendFollowNotify(userInfo.getUserID(), Constants.myUserInfo.getUserName() + fragment.getResources().getString(R.string.follow_notify), fragment.getResources().getString(R.string.app_name));

            }

            @Override
            protected void onPostExecute(String result) {
            }
        }
        new GetDataJSON().execute();
    }

    /**
     * Sends a like or unlike for one post, using object type "4". On success, onPostExecute
     * updates the post's isLiked and likeCount and the two views it was given.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {

        String result;
        String likeType;
        PostsListItem postsListItem;
        String itemType;
        ImageView imgLike;
        TextView txtLikeCount;

        public FavQuoteTask(PostsListItem _postsListItem, String _itemType, ImageView _imgLike, TextView _txtLikeCount) {
            this.postsListItem = _postsListItem;
            this.itemType = _itemType;
            this.imgLike = _imgLike;
            this.txtLikeCount = _txtLikeCount;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Only "1" is sent as a like. Any other parameter is sent as an unlike.
                if (strings[0].equals("1")) {
                    likeType = "1";
                } else {
                    likeType = "0";
                }
                // The post id and the current user's id identify the like. The first argument is
                // left empty.
                result = dbFunctions.setLikeFav("", likeType, "4", postsListItem.postID, Constants.myUserInfo.getUserID());
                if (!result.equals("error"))
                    result = result.replace("\n", "");
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed request (no reply, an empty one or "error") leaves the post's state and
            // count as they were, puts its heart back and says so.
            if (result == null || result.equals("") || result.equals("error")) {
                imgLike.setClickable(true);
                imgLike.setImageResource(postsListItem.isLiked ? R.drawable.heart : R.drawable.heartnot);
                if (fragment.isAdded())
                    Toast.makeText(fragment.getContext(), fragment.getString(R.string.error), Toast.LENGTH_SHORT).show();
                return;
            }
            // likeType is this task's field written in doInBackground, and it decides isLiked
            // here.
            if (likeType.equals("1")) {
                postsListItem.isLiked = true;
            } else {
                postsListItem.isLiked = false;
            }
            // The server response becomes the displayed like count as is. Its newlines were
            // already stripped.
            postsListItem.likeCount = result;
            imgLike.setClickable(true);
            txtLikeCount.setText(postsListItem.likeCount);
        }
    }

    public interface ItemClickListener {
        void onItemClick(View v, int pos);
    }

    /**
     * Takes a list index, not an adapter position. The delete request runs in the background, and
     * the entry is removed only if the reply contains "ok". Any other reply leaves the list
     * unchanged and shows no message.
     */
    public void deletePost(final int _position) {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            public GetDataJSON() {
            }

            @Override
            protected String doInBackground(String... params) {
                // The post is read from the list by index on the background thread.
                PostsListItem postsListItem = listPosts.get(_position);
                return dbFunctions.deletePost(postsListItem.postID);

            }

            @Override
            protected void onPostExecute(String result) {
                if (result.contains("ok")) {
                    Toast.makeText(ProfileAdapter.this.fragment.getContext(), fragment.getResources().getString(R.string.post_deleted), Toast.LENGTH_SHORT).show();
                    listPosts.remove(_position);
                    // Adapter positions are shifted by one because of the header row
                    notifyItemRemoved(_position + 1);
                    // Rebinding every row from the removed position onward refreshes the position
                    // captured by their delete and reply listeners. For example, with 5 posts and
                    // index 1 deleted, row 2 is removed and rows 2 to 5 are rebound: the three
                    // remaining later posts and the loading row.
                    notifyItemRangeChanged(_position + 1, listPosts.size());
                }

            }
        }
        new GetDataJSON().execute();
    }
}
