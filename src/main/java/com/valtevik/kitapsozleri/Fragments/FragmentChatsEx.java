/*
 * Builds a paged list of the signed-in user's visible chats by hand, using one-shot-per-child
 * ChildEventListeners instead of a FirebaseUI adapter. loadChats fetches the latest page ordered
 * by last-message time and appends each visible chat to chatList. The first visible chat, the
 * oldest, becomes mLastTime, the anchor for paging. Each pull-to-refresh calls loadMoreChats,
 * which fetches the page ending at mLastTime and inserts its chats above the current ones in
 * ascending order, skipping the already-listed chat at mPrevTime. Every query listener is
 * collected in chatListeners and removed when the view is destroyed. The search menu action opens
 * FragmentSearchResults for a submitted query.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Models.Chat;
import com.valtevik.kitapsozleri.Models.ChatAdapter;
import com.valtevik.kitapsozleri.Models.ChatAdapterModel;
import com.valtevik.kitapsozleri.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentChatsEx extends Fragment
{
    private static String sendImage = "";

    private View mMainView;

    private RecyclerView mChatsList;
    /**
     * This is the page size. The first load fetches mCurrentPage times this number of chats, and
     * each refresh fetches exactly this many.
     */
    private static final int TOTAL_ITEMS_TO_LOAD = 10;


    private DatabaseReference mChatsDatabase;

    private SearchView searchView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * This list is handed to ChatAdapter, so changes to it are shown after notifyDataSetChanged.
     */
    private final List<ChatAdapterModel> chatList = new ArrayList<>();
    private LinearLayoutManager mLinearLayout;

    private Context context;
    /**
     * Incremented on every refresh, but only loadChats multiplies by it, and loadChats runs once
     * per view at page 1.
     */
    private int mCurrentPage = 1;
    /**
     * In loadChats this counts the visible chats added so far. In loadMoreChats it is the
     * insertion index, reset to 0 before each refresh.
     */
    private int itemPos = 0;
    /**
     * mLastTime and mPrevTime hold message times, not node keys. lastShowedChat is the time of the
     * most recently added visible chat.
     */
    private long mLastTime = 0;
    private long mPrevTime = 0;
    private long lastShowedChat = 0;
    private ChatAdapter mAdapter;
    // the query listeners of the first page and of each refresh, removed in onDestroyView
    private final List<ChildEventListener> chatListeners = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // enable menu stuff
        setHasOptionsMenu(true);

        context = getContext();
         mMainView = inflater.inflate(R.layout.fragment_chats, container, false);

        searchView = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());

        FirebaseAuth mAuth = FirebaseAuth.getInstance();

        String uid = mAuth.getCurrentUser().getUid();

        mChatsDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_CHAT).child(uid);
        mChatsDatabase.keepSynced(false);

        mLinearLayout = new LinearLayoutManager(getContext());
        mAdapter = new ChatAdapter(chatList, getContext());
        mRefreshLayout = mMainView.findViewById(R.id.message_swipe_layout);

        mLinearLayout = new LinearLayoutManager(context);

        mChatsList = mMainView.findViewById(R.id.chat_list);
        mChatsList.setHasFixedSize(true);
        mChatsList.setLayoutManager(mLinearLayout);
        mChatsList.setAdapter(mAdapter);

        sendImage = getString(R.string.send_image);

        // Each pull adds another query listener. These accumulate in chatListeners.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                mCurrentPage++;
                itemPos = 0;
                loadMoreChats();
            }
        });


        // The first page is requested once, when the view is created.
        loadChats();


        return mMainView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    private void loadChats()
    {
        try
        {
            // limitToLast keeps the chats with the latest times, delivered oldest first. With
            // mCurrentPage 1, that is the newest 10.
            Query query = mChatsDatabase.orderByChild("lastChatMessage/time").limitToLast(mCurrentPage * TOTAL_ITEMS_TO_LOAD);

            // addChildEventListener returns the listener, which is stored so onDestroyView can
            // detach it.
            chatListeners.add(query.addChildEventListener(new ChildEventListener()
            {
                @Override
                public void onChildAdded(@NonNull DataSnapshot data, String prevKey)
                {
                    Chat chat = data.getValue(Chat.class);
                    // The same rule as the list screen applies here: a chat is listed only when
                    // its last message is newer than its "show" time.
                    if (chat.getLastChatMessage().getTime() > chat.getShow())
                    {
                        lastShowedChat = chat.getLastChatMessage().getTime();
                        itemPos++;

                        // Children arrive in ascending time order, so the first visible chat is
                        // the oldest in the page and becomes the anchor for the next, older page.
                        if (itemPos == 1)
                        {
                            mLastTime = lastShowedChat;
                            mPrevTime = lastShowedChat;

                        }

                        ChatAdapterModel chatAdapterModel = new ChatAdapterModel(chat, data.getKey());
                        // Appending keeps the ascending order, so the oldest chat sits at the top
                        // and the newest at the bottom of the unreversed layout.
                        chatList.add(chatAdapterModel);

                        // Clearing the pool before the full refresh makes every row bind into a
                        // fresh holder.
                        mChatsList.getRecycledViewPool().clear();
                        mAdapter.notifyDataSetChanged();
                        // This stops the refresh spinner once a chat has been added.
                        mRefreshLayout.setRefreshing(false);
                    }

                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s)
                {

                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot)
                {

                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s)
                {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError)
                {

                }
            }));

        }
        catch (Exception ex)
        {

        }


    }

    private void loadMoreChats()
    {
        // The page ends at mLastTime, the time of the oldest chat listed. endAt is inclusive, so
        // that chat is delivered again.
        Query chatQuery = mChatsDatabase.orderByChild("lastChatMessage/time").endAt(mLastTime).limitToLast(TOTAL_ITEMS_TO_LOAD);

        chatListeners.add(chatQuery.addChildEventListener(new ChildEventListener()
        {
            @Override
            public void onChildAdded(@NonNull DataSnapshot data, String prevKey)
            {

                Chat chat = data.getValue(Chat.class);
                // Hidden chats are skipped entirely and do not move itemPos or the anchors.
                if (chat.getLastChatMessage().getTime() > chat.getShow())
                {
                    lastShowedChat = chat.getLastChatMessage().getTime();

                    // A chat whose time equals mPrevTime is treated as already listed and is not
                    // inserted.
                    if (mPrevTime != lastShowedChat)
                    {

                        ChatAdapterModel chatAdapterModel = new ChatAdapterModel(chat, data.getKey());
                        // Inserting at itemPos and then incrementing keeps the new batch in
                        // ascending order above the existing rows. For example, times 300 and 400
                        // go to positions 0 and 1, and the repeated 500 is skipped.
                        chatList.add(itemPos++, chatAdapterModel);

                    }
                    else
                    {
                        // When the repeated anchor chat is reached, mPrevTime moves to the new
                        // oldest time. In the example, mLastTime was set to 300 on the first
                        // insert, so mPrevTime becomes 300 and the next refresh skips the 300
                        // chat.
                        mPrevTime = mLastTime;
                    }

                    // The first chat inserted in a refresh is the oldest of the batch, so it
                    // becomes the anchor for the next refresh.
                    if (itemPos == 1)
                    {

                        mLastTime = lastShowedChat;

                    }
                    mChatsList.getRecycledViewPool().clear();
                    mAdapter.notifyDataSetChanged();
                    mRefreshLayout.setRefreshing(false);

                    // After each insert, the list is scrolled so that item 18 sits at the top
                    // edge.
                    mLinearLayout.scrollToPositionWithOffset(18, 0);

                }

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s)
            {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot)
            {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s)
            {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError)
            {

            }
        }));

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Listeners from loadChats and from every loadMoreChats call are detached here, when the
        // view is destroyed.
        for (ChildEventListener listener : chatListeners)
            mChatsDatabase.removeEventListener(listener);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // The title is reset on every resume. Unlike the other chat list, this does not call
            // show on the action bar.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setTitle(getResources().getString(R.string.title_chats));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing removes items added by the host or other fragments. Nothing is inflated here,
        // so this fragment adds no items of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if (item.getItemId() == R.id.action_search)
        {

            // The reused SearchView becomes the action view of the search item. Each selection
            // sets its listeners again, replacing the earlier ones.
            MenuItemCompat.setActionView(item, searchView);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
                                              {
                                                  @Override
                                                  public boolean onQueryTextSubmit(String query)
                                                  {
                                                      // A submitted query is passed to
                                                      // FragmentSearchResults under the key "SEARCH_TEXT".
                                                      Fragment fragment = new FragmentSearchResults();

                                                      Bundle args = new Bundle();
                                                      args.putString("SEARCH_TEXT", query);

                                                      fragment.setArguments(args);

                                                      FragmentManager fm = getActivity().getSupportFragmentManager();

                                                      // The results fragment is added over R.id.container
                                                      // rather than replacing it, and is put on the back
                                                      // stack so Back returns to the chats.
                                                      fm
                                                              .beginTransaction()
                                                              .add(R.id.container, fragment, "search")
                                                              .addToBackStack("search")
                                                              .commitAllowingStateLoss();

                                                      // Returning false lets SearchView carry out its
                                                      // default submit behaviour as well.
                                                      return false;
                                                  }

                                                  @Override
                                                  public boolean onQueryTextChange(String newText)
                                                  {
                                                      return false;
                                                  }
                                              }

            );
            searchView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                }
            });
        }

        return super.onOptionsItemSelected(item);
    }




}
