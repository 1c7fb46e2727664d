/*
 * Robolectric tests that drive the chat feature end to end through the home screen, the chat list
 * and the chat screen. They seed and check database paths through App helpers. Tests that use the
 * two seed accounts first clear their chat, messages and block nodes with reset(), then switch
 * accounts with signIn, which first signs out through the profile menu when someone is signed in.
 * The helpers find profiles, lists and rows by driving and scrolling the UI, so they rely on
 * App.settle and App.until to let queued main-looper work and database callbacks finish. Some
 * tests count registered database listeners by class-name prefix, through reflection, to prove
 * that screens add and remove their listeners exactly once.
 */
package com.valtevik.kitapsozleri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.FirebaseDatabase;
import com.valtevik.kitapsozleri.Fragments.FragmentChats;
import com.valtevik.kitapsozleri.Fragments.FragmentSearchUser;
import com.valtevik.kitapsozleri.Fragments.FragmentUser;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Models.ChatMessage;
import com.valtevik.kitapsozleri.Models.MessageAdapter;
import com.valtevik.kitapsozleri.Models.MessageTypeEnum;
import com.valtevik.kitapsozleri.Models.User;
import com.valtevik.kitapsozleri.Models.UserOnlineStatus;
import com.valtevik.kitapsozleri.Models.UserOnlineStatusTypeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All tests share one database, so each one clears the paths it uses, either up front with reset()
 * or afterwards in a finally block.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void textMessageReachesThePartnersChatListAndIsMarkedSeen() {
        // Clearing first keeps messages from earlier tests away from only(), which demands exactly
        // one child.
        reset();
        signIn("mehmet");
        // The push count is taken before sending, so the later check expects exactly one new row
        // for this target and sender, whatever earlier tests left.
        int pushes = pushes();
        ActivityChat chat = messageFromProfile(signIn("ayse"), "mehmet");
        assertEquals("mehmet", ((TextView) chat.findViewById(R.id.custom_bar_title)).getText().toString());
        // A blank text writes nothing under the sender's node, so the send button ignores empty
        // input.
        send(chat, "");
        assertNull(App.firebase("messages/fb-ayse/fb-mehmet"));
        send(chat, "Have you read Hamlet?");
        assertTrue(App.texts(chat).contains("Have you read Hamlet?"));
        // only() checks that each side holds exactly one copy, and the two copies must be equal
        // maps.
        Map<String, Object> message = only("messages/fb-mehmet/fb-ayse");
        assertEquals("Have you read Hamlet?", message.get("message"));
        assertEquals("TEXT", message.get("type"));
        assertEquals(message, only("messages/fb-ayse/fb-mehmet"));
        // The push row is written asynchronously, so it is polled rather than read once.
        assertTrue(App.until(() -> pushes() == pushes + 1));
        // Position 0 is the sent message. Its tick stays invisible until the partner's seen time
        // reaches the message time.
        View tick = ((RecyclerView) chat.findViewById(R.id.messages_list)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_seen);
        assertEquals(View.INVISIBLE, tick.getVisibility());

        // The tick view from the sender's screen is still held after the account switch, so its
        // later change can only come from a live database listener.
        ActivityHome home = signIn("mehmet");
        View row = row(chatList(home), "ayse");
        TextView preview = row.findViewById(R.id.user_single_status);
        assertEquals("Have you read Hamlet?", preview.getText().toString());
        // An unread preview is drawn in R.color.tabseledtedtext.
        assertEquals(home.getColor(R.color.tabseledtedtext), preview.getCurrentTextColor());
        App.click(row);
        ActivityChat reply = App.started(ActivityChat.class);
        assertTrue(App.texts(reply).contains("Have you read Hamlet?"));
        // Opening the chat writes the reader's seen time, at least the message time, and that
        // write is what turns the sender's tick visible.
        assertTrue((Long) App.firebase("chat/fb-mehmet/fb-ayse/seen") >= (Long) message.get("time"));
        assertEquals(View.VISIBLE, tick.getVisibility());
    }

    @Test
    public void hiddenChatStaysHiddenUntilANewerMessageAndShowsOnlyNewerOnes() {
        reset();
        signIn("mehmet");
        send(messageFromProfile(signIn("ayse"), "mehmet"), "first");
        ActivityHome home = signIn("mehmet");
        View row = row(chatList(home), "ayse");
        // The long click shows a popup menu. Its listener is called directly with the delete item.
        row.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete_chat));
        App.settle();
        // The row is hidden and a show mark is written, but the messages stay in place, so the
        // chat is hidden rather than deleted.
        assertEquals(View.GONE, row.getVisibility());
        assertNotNull(App.firebase("chat/fb-mehmet/fb-ayse/show"));
        assertNotNull(only("messages/fb-mehmet/fb-ayse"));
        // A freshly opened list is still hidden, so the hidden state comes from the database and
        // not from the old view.
        assertEquals(View.GONE, row(chatList(home), "ayse").getVisibility());

        // A newer message brings the row back. The chat screen then drops messages older than the
        // show mark, which is why "first" is absent.
        send(messageFromProfile(signIn("ayse"), "mehmet"), "second");
        row = row(chatList(signIn("mehmet")), "ayse");
        assertEquals(View.VISIBLE, row.getVisibility());
        App.click(row);
        List<String> shown = App.texts(App.started(ActivityChat.class));
        assertTrue(shown.contains("second"));
        assertFalse(shown.contains("first"));
    }

    @Test
    public void conversationShowsTheLatestTwentyAndPagesBackOnSwipe() {
        reset();
        signIn("mehmet");
        // Today at 00:00:01 local time. Messages at day+1 to day+25 ms all fall on one day, so no
        // date separators are added and the item count equals the message count.
        long day = LocalDate.now().atTime(0, 0, 1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        Map<String, Object> last = null;
        for (int i = 1; i <= 25; i++) {
            last = new HashMap<>(Map.of("message", "message " + i, "type", "TEXT", "time", day + i, "from", "fb-mehmet"));
            // For i=1..25 the keys run "-MB" to "-MZ", so key order matches time order.
            String key = "-M" + (char) ('A' + i);
            App.firebase("messages/fb-ayse/fb-mehmet/" + key, last);
            App.firebase("messages/fb-mehmet/fb-ayse/" + key, last);
        }
        // The reader gets only a lastChatMessage, which is message 25; that is enough for the chat
        // list row to appear.
        App.firebase("chat/fb-ayse/fb-mehmet/lastChatMessage", last);
        ActivityHome home = signIn("ayse");
        App.click(row(chatList(home), "mehmet"));
        ActivityChat chat = App.started(ActivityChat.class);
        RecyclerView messages = chat.findViewById(R.id.messages_list);
        // Only the latest 20 are loaded, messages 6 to 25.
        assertEquals(20, messages.getAdapter().getItemCount());
        // The seen time is written on opening, which is later than day + 25 ms.
        assertTrue((Long) App.firebase("chat/fb-ayse/fb-mehmet/seen") > day + 25);

        // The list must sit at its top, because SwipeRefreshLayout only starts a pull when its
        // child cannot scroll up.
        messages.scrollToPosition(0);
        App.settle();
        SwipeRefreshLayout swipe = chat.findViewById(R.id.message_swipe_layout);
        long t = SystemClock.uptimeMillis();
        // Down at y=50, moves in 30 px steps to 600, then up: a drag far past the trigger
        // distance, so the layout enters the refreshing state.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 600; y += 30)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // Robolectric draws nothing, so the spinner's animation never ends to hand the pull to the listener: done here.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        App.settle();
        // Paging back prepends the 5 older messages: 20 + 5 = 25.
        assertEquals(25, messages.getAdapter().getItemCount());
        // Message 1 is now at position 0 and must be scrolled into view so that App.texts sees a
        // bound row.
        messages.scrollToPosition(0);
        App.settle();
        assertTrue(App.texts(chat).contains("message 1"));
    }

    @Test
    public void daysAreSeparatedWhenLoadingAndPagingBackAndRowsKeepOneSeenListener() {
        ActivityHome home = App.ayse();
        String[] days = new String[26];
        try {
            for (int i = 1; i <= 25; i++) {
                // Message 1 is 5 days back, 2–5 are 4 days, 6 is 3 days, 7–8 are 2 days and 9–25
                // are 1 day back. The first page (6..25) therefore has separators only before 7
                // and 9.
                int ago = i == 1 ? 5 : i <= 5 ? 4 : i == 6 ? 3 : i <= 8 ? 2 : 1;
                // Noon plus i ms keeps each message on its day and keeps the times strictly
                // increasing.
                long time = LocalDate.now().minusDays(ago).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + i;
                // The date pattern matches shown(chat), so the two lists compare entry by entry.
                days[i] = new SimpleDateFormat("dd.MM.yyyy").format(time);
                App.firebase("messages/fb-ayse/fb-deniz/-M" + (char) ('A' + i), Map.of("message", "message " + i, "type", "TEXT", "time", time, "from", "fb-ayse"));
            }
            // The screen is built straight from the intent, skipping the chat list.
            ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, deniz(home)).setup().get();
            App.settle();
            // The expected list holds messages 6 to 25 plus two separators, 22 entries.
            assertEquals(shown(days, 6), shown(chat));
            RecyclerView messages = chat.findViewById(R.id.messages_list);
            // scrolled up and down: once the rows' holders exist, rebinding them adds no seen listeners
            long seenListeners = 0;
            // Scrolling 3000 px up and down recycles and rebinds rows. The count after the first
            // pass is the baseline, and later passes must not raise it.
            for (int i = 0; i < 3; i++) {
                messages.scrollBy(0, -3000);
                App.settle();
                messages.scrollBy(0, 3000);
                App.settle();
                if (i == 0)
                    seenListeners = listeners(MessageAdapter.class.getName() + "$");
            }
            assertEquals(seenListeners, listeners(MessageAdapter.class.getName() + "$"));

            SwipeRefreshLayout swipe = chat.findViewById(R.id.message_swipe_layout);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
            App.settle();
            // With all 25 loaded, separators appear before 2, 6, 7 and 9. Message 6 gains a
            // separator only now that message 5, from an earlier day, sits above it.
            assertEquals(shown(days, 1), shown(chat));
        } finally {
            // Removed even on failure, because fb-deniz is not covered by reset().
            App.firebase("messages/fb-ayse/fb-deniz", null);
        }
    }

    @Test
    public void leavingTheChatEndsItsListeners() {
        ActivityHome home = App.ayse();
        // The prefix matches the inner and anonymous classes of ActivityChat.
        String prefix = ActivityChat.class.getName() + "$";
        long before = listeners(prefix);
        ActivityController<ActivityChat> chat = Robolectric.buildActivity(ActivityChat.class, deniz(home)).setup();
        App.settle();
        // Setting up the screen registers exactly three such listeners.
        assertEquals(before + 3, listeners(prefix));
        // Destroying the screen must remove all three.
        chat.pause().stop().destroy();
        App.settle();
        assertEquals(before, listeners(prefix));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        ShadowToast.reset();
        try {
            // On a live chat, a block by the partner shows a toast and leaves the screen. Neither
            // happens here, which proves the block listener is gone.
            App.firebase("block/fb-deniz/fb-ayse", true);
            assertNull(ShadowToast.getLatestToast());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            App.firebase("block/fb-deniz/fb-ayse", null);
        }
    }

    @Test
    public void chatListRowsKeepToTheirOwnChatWhenScrolledAndUsersLackData() {
        reset();
        ActivityHome home = signIn("ayse");
        // With 14 chats the list is longer than the screen, so scrolling recycles rows.
        int n = 14;
        try {
            for (int i = 1; i <= n; i++) {
                // fb-p3 to fb-p14 get full users with ONLINE status. fb-p1 later gets only a name,
                // and fb-p2 gets no user node at all.
                if (i > 2)
                    App.firebase("users/fb-p" + i, new User("p" + i, "", "", new UserOnlineStatus(UserOnlineStatusTypeEnum.ONLINE), "" + i, "fb-p" + i));
                // Times run from 1001 to 1014. The seen value of 2000 written later is above all
                // of them.
                Map<String, Object> last = Map.of("message", "hi " + i, "type", "TEXT", "time", 1000L + i, "from", "fb-p" + i);
                App.firebase("chat/fb-ayse/fb-p" + i + "/lastChatMessage", last);
            }
            // fb-p1 has no online status, fb-p2 no user node at all
            App.firebase("users/fb-p1", Map.of("name", "p1"));
            String prefix = FirebaseRecyclerAdapter.class.getName() + "$";
            // Adapter listeners are counted before the list is opened twice.
            long adapters = listeners(prefix);
            chatList(home);
            // opening it again leaves the first list (its section pops it): one adapter listens
            RecyclerView list = chatList(home);
            assertEquals(adapters + 1, listeners(prefix));
            Map<Integer, View> first = rows(list);
            // At first, position n-1 is on screen.
            assertTrue(first.containsKey(n - 1));
            for (int i = 0; i < 20; i++)
                list.scrollBy(0, 100);
            App.settle();
            Map<Integer, View> now = rows(list);
            // After scrolling, position 0 shows fb-p1. Its name appears even without an online
            // status, and the icon stays invisible.
            assertEquals("p1", App.textOf(now.get(0), R.id.user_single_name));
            assertEquals(View.INVISIBLE, now.get(0).findViewById(R.id.user_single_online_icon).getVisibility());
            // Position p is the chat with fb-p(p+1). Renaming the users whose rows left the screen
            // must change none of the rows now shown, so recycled rows stop following their old
            // users.
            for (int p : first.keySet())
                if (!now.containsKey(p))
                    App.firebase("users/fb-p" + (p + 1) + "/name", "renamed");
            for (View row : rows(list).values())
                assertNotEquals("renamed", App.textOf(row, R.id.user_single_name));
            // all read now: rows that showed unread chats are bound again
            for (int i = 1; i <= n; i++)
                App.firebase("chat/fb-ayse/fb-p" + i + "/seen", 2000L);
            // Every row on screen must lose both the unread colour and the bold face.
            for (View row : rows(list).values()) {
                TextView preview = row.findViewById(R.id.user_single_status);
                assertNotEquals(home.getColor(R.color.tabseledtedtext), preview.getCurrentTextColor());
                assertFalse(preview.getTypeface() != null && preview.getTypeface().isBold());
            }
        } finally {
            for (int i = 1; i <= n; i++) {
                App.firebase("chat/fb-ayse/fb-p" + i, null);
                App.firebase("users/fb-p" + i, null);
            }
        }
    }

    @Test
    public void replyToAPostSendsTheMessageWithThePost() {
        reset();
        signIn("mehmet");
        ActivityHome home = signIn("ayse");
        openProfile(home, "mehmet");
        // Finds the post row by its text in the profile's posts list.
        View post = row(App.top(home).getView().findViewById(R.id.rv_posts), R.id.txt_text, "Which Dostoevsky should I read first?");
        post.findViewById(R.id.img_reply).performClick();
        ActivityChat chat = App.started(ActivityChat.class);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.post_layout).getVisibility());
        assertEquals("Which Dostoevsky should I read first?", ((TextView) chat.findViewById(R.id.txt_post)).getText().toString());
        send(chat, "Crime and Punishment");
        // The quoted-post panel hides once the reply is sent.
        assertEquals(View.GONE, chat.findViewById(R.id.post_layout).getVisibility());
        Map<String, Object> message = only("messages/fb-ayse/fb-mehmet");
        assertEquals("QUOTE", message.get("type"));
        // Stored as QUOTE: the reply, the post text and the author joined by "~POST~". The
        // remainder is not checked.
        assertTrue(((String) message.get("message")).startsWith("Crime and Punishment~POST~Which Dostoevsky should I read first?~POST~mehmet~POST~"));
        assertTrue(App.texts(chat).containsAll(List.of("Crime and Punishment", "Which Dostoevsky should I read first?")));
        // The chat list preview shows only the reply text.
        assertEquals("Crime and Punishment", ((TextView) row(chatList(signIn("mehmet")), "ayse").findViewById(R.id.user_single_status)).getText().toString());
    }

    @Test
    public void galleryImageIsCroppedUploadedAndSent() throws Exception {
        reset();
        signIn("mehmet");
        ActivityHome home = signIn("ayse");
        ActivityChat chat = messageFromProfile(home, "mehmet");
        chat.findViewById(R.id.chat_add_btn).performClick();
        // The add button opens a dialog, and its gallery item starts a picker for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.post_gallery).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        File photo = new File(chat.getCacheDir(), "photo.jpg");
        // A real 60×40 JPEG, so the returned Uri points at readable image data.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The chat screen starts the crop request asynchronously, so the test polls for it.
        assertTrue(App.until(() -> shadowOf(chat).peekNextStartedActivityForResult() != null));
        Intent cropRequest = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals("chat_images", cropRequest.getStringExtra("type"));
        // The crop screen is built on its own from the request, so its result is handed back to
        // the chat by hand with receiveResult.
        ActivityImageCrop crop = Robolectric.buildActivity(ActivityImageCrop.class, cropRequest).setup().get();
        crop.findViewById(R.id.button_crop).performClick();
        shadowOf(chat).receiveResult(cropRequest, Activity.RESULT_OK, null);
        // The upload and the message write finish asynchronously.
        assertTrue(App.until(() -> App.firebase("messages/fb-mehmet/fb-ayse") != null));
        Map<String, Object> message = only("messages/fb-mehmet/fb-ayse");
        assertEquals("IMAGE", message.get("type"));
        String url = (String) message.get("message");
        // The URL lies under the server named by the kitapsozleri.server property, in chat_images,
        // with a file name that starts with the sender's id.
        assertTrue(url, url.startsWith(System.getProperty("kitapsozleri.server") + "/apps/books/img/chat_images/fb/fb-ayse_"));
        // A real HTTP fetch confirms the upload: JPEG content type and a non-empty body.
        URLConnection image = new URL(url).openConnection();
        assertEquals("image/jpeg", image.getContentType());
        assertTrue(image.getInputStream().readAllBytes().length > 0);

        RecyclerView messages = chat.findViewById(R.id.messages_list);
        // Tapping the image opens ActivityUserImage with that URL as IMAGE_URL.
        messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_message).performClick();
        assertEquals(url, App.started(ActivityUserImage.class).getIntent().getStringExtra("IMAGE_URL"));
        // An image chat is previewed as "Photo".
        assertEquals("Photo", ((TextView) row(chatList(home), "mehmet").findViewById(R.id.user_single_status)).getText().toString());
    }

    @Test
    public void typingAndOnlineShowInThePartnersHeader() {
        reset();
        signIn("mehmet");
        ActivityChat mine = messageFromProfile(signIn("ayse"), "mehmet");
        // Both chat screens stay open at once. The status under test is the one shown in the
        // partner's header.
        ActivityChat theirs = messageFromProfile(signIn("mehmet"), "ayse");
        TextView status = theirs.findViewById(R.id.custom_bar_seen);
        assertEquals("online", status.getText().toString());
        ((EditText) mine.findViewById(R.id.chat_message_view)).setText("Did you");
        App.settle();
        assertEquals("TYPING", App.firebase("users/fb-ayse/onlineStatus/onlineStatusType"));
        assertEquals("fb-mehmet", App.firebase("users/fb-ayse/onlineStatus/typingUserId"));
        assertEquals("typing…", status.getText().toString());
        // After 4 idle seconds on the main looper the status is ONLINE again, so typing times out
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        App.settle();
        assertEquals("ONLINE", App.firebase("users/fb-ayse/onlineStatus/onlineStatusType"));
        assertEquals("online", status.getText().toString());
    }

    @Test
    public void blocksRefuseMessagesAndABlockByThePartnerLeavesTheChat() {
        reset();
        signIn("mehmet");
        ActivityHome home = signIn("ayse");
        send(messageFromProfile(home, "mehmet"), "hello");
        // Here the sender blocks the partner, which must refuse both text and attachments with a
        // toast.
        App.firebase("block/fb-ayse/fb-mehmet", true);
        App.click(row(chatList(home), "mehmet"));
        ActivityChat chat = App.started(ActivityChat.class);
        send(chat, "still there?");
        assertEquals("Unblock this user to send messages", ShadowToast.getTextOfLatestToast());
        chat.findViewById(R.id.chat_add_btn).performClick();
        assertEquals("Unblock this user to send messages", ShadowToast.getTextOfLatestToast());
        // The latest dialog has no gallery item, so the attachment dialog was never opened.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.post_gallery));
        // Only the earlier "hello" is stored.
        assertEquals(1, ((Map<?, ?>) App.firebase("messages/fb-mehmet/fb-ayse")).size());

        App.firebase("block/fb-ayse/fb-mehmet", null);
        App.click(row(chatList(home), "mehmet"));
        chat = App.started(ActivityChat.class);
        // A block by the partner while the chat is open shows a toast and returns to the home
        // screen on the chat list.
        App.firebase("block/fb-mehmet/fb-ayse", true);
        App.settle();
        assertEquals("You cannot message this user", ShadowToast.getTextOfLatestToast());
        ActivityHome back = App.started(ActivityHome.class);
        assertTrue(App.top(back) instanceof FragmentChats);
        // Sending after the block writes nothing.
        send(chat, "why?");
        assertEquals(1, ((Map<?, ?>) App.firebase("messages/fb-mehmet/fb-ayse")).size());
        App.firebase("block/fb-mehmet/fb-ayse", null);
    }

    @Test
    public void guestsAreOfferedNoChatList() {
        ActivityHome home = App.home();
        // In this home screen's section 4, the chat item must be hidden.
        App.section(home, 4);
        assertFalse(shadowOf(home).getOptionsMenu().findItem(R.id.action_chat).isVisible());
    }

    /** Signs out whoever is signed in (profile menu, confirmed) and signs in with Google as this seed user. */
    private static ActivityHome signIn(String name) {
        ActivityHome home = App.home();
        // An empty user id means nobody is signed in, so the sign-out steps are skipped.
        if (!Constants.myUserInfo.getUserID().isEmpty()) {
            App.section(home, 4);
            shadowOf(home).clickMenuItem(R.id.action_logout);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Confirming the logout starts a new ActivityHome, and sign-in continues on that one.
            home = App.started(ActivityHome.class);
        }
        // The account id "fb-" + name is the key used in every database path these tests read.
        return App.signIn(home, "fb-" + name, name + "@example.com", name);
    }

    private static void reset() {
        // Both directions of chat, messages and block are cleared for the two seed accounts.
        for (String table : new String[] {"chat", "messages", "block"})
            for (String path : new String[] {"/fb-ayse/fb-mehmet", "/fb-mehmet/fb-ayse"})
                App.firebase(table + path, null);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> only(String path) {
        // A missing path gives null and the call fails. Any child count other than one fails the
        // assertion.
        Map<String, Object> messages = (Map<String, Object>) App.firebase(path);
        assertEquals(1, messages.size());
        return (Map<String, Object>) messages.values().iterator().next();
    }

    private static int pushes() {
        // Counts push rows for this target and sender pair through App.value.
        return Integer.parseInt(App.value("en", "SELECT COUNT(*) FROM push WHERE Target = ? AND Sender = ?", "fb-mehmet", "fb-ayse"));
    }

    private static void openProfile(ActivityHome home, String name) {
        App.section(home, 2);
        FloatingSearchView bar = home.findViewById(R.id.floating_search_view);
        // The bar's input is taken to be the first child of its first child.
        EditText input = (EditText) ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
        input.setText(name);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        App.settle();
        ((ViewPager) App.top(home).getView().findViewById(R.id.pager)).setCurrentItem(2);
        App.settle();
        Fragment results = App.top(home);
        for (Fragment f : results.getChildFragmentManager().getFragments())
            if (f instanceof FragmentSearchUser) {
                ListView users = f.getView().findViewById(R.id.resultListView);
                // Waits until the adapter has more than one entry, then clicks position 0.
                assertTrue(App.until(() -> users.getAdapter() != null && users.getAdapter().getCount() > 1));
                users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
            }
        // Done once the profile fragment is on top and its message card exists.
        assertTrue(App.until(() -> App.top(home) instanceof FragmentUser && App.top(home).getView().findViewById(R.id.card_message) != null));
    }

    private static ActivityChat messageFromProfile(ActivityHome home, String name) {
        openProfile(home, name);
        App.click(App.top(home).getView().findViewById(R.id.card_message));
        return App.started(ActivityChat.class);
    }

    private static void send(ActivityChat chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_message_view)).setText(text);
        App.click(chat.findViewById(R.id.chat_send_btn));
    }

    /** The chat screen's intent for a partner of ayse's, as the chat list sends it. */
    private static Intent deniz(ActivityHome home) {
        // Carries the same extras, user_id and user_name, that the chat list sends.
        return new Intent(home, ActivityChat.class).putExtra("user_id", "fb-deniz").putExtra("user_name", "deniz");
    }

    /** The messages of the chat screen's list, a day separator as its date. */
    private static List<String> shown(ActivityChat chat) {
        // Reads the screen's chatMessageList by reflection. DATE entries are rendered with the
        // same pattern as shown(days, from).
        List<ChatMessage> list = ReflectionHelpers.getField(chat, "chatMessageList");
        List<String> out = new ArrayList<>();
        for (ChatMessage m : list)
            out.add(m.getType() == MessageTypeEnum.DATE ? new SimpleDateFormat("dd.MM.yyyy").format(m.getTime()) : m.getMessage());
        return out;
    }

    /** Messages from..25 with a separator before each that starts a new day. */
    private static List<String> shown(String[] days, int from) {
        List<String> out = new ArrayList<>();
        for (int i = from; i <= 25; i++) {
            // No separator before the first entry, matching a freshly loaded page. After that, one
            // is added wherever the day changes.
            if (i > from && !days[i].equals(days[i - 1]))
                out.add(days[i]);
            out.add("message " + i);
        }
        return out;
    }

    /** How many listeners of the Firebase stand-in are of classes whose name starts so. */
    private static long listeners(String prefix) {
        // Each registration of the database instance holds a listener field, and the class name of
        // that listener is what gets matched.
        List<?> registrations = ReflectionHelpers.getField(FirebaseDatabase.getInstance(), "registrations");
        return registrations.stream().filter(r -> ReflectionHelpers.getField(r, "listener").getClass().getName().startsWith(prefix)).count();
    }

    /** The list's rows on screen by adapter position. */
    private static Map<Integer, View> rows(RecyclerView list) {
        Map<Integer, View> rows = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.put(list.getChildAdapterPosition(list.getChildAt(i)), list.getChildAt(i));
        return rows;
    }

    private static RecyclerView chatList(ActivityHome home) {
        App.section(home, 4);
        // The chat list is reached through section 4's action_chat menu item.
        shadowOf(home).clickMenuItem(R.id.action_chat);
        App.settle();
        assertTrue(App.top(home) instanceof FragmentChats);
        return home.findViewById(R.id.chat_list);
    }

    private static View row(RecyclerView list, String name) {
        return row(list, R.id.user_single_name, name);
    }

    /** The row of the list whose view textId shows this text. */
    private static View row(RecyclerView list, int textId, String text) {
        // The result is not asserted, so an empty list falls through to the AssertionError below.
        App.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position is scrolled into view first, because findViewHolderForAdapterPosition
            // returns null for unbound positions.
            list.scrollToPosition(i);
            App.settle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView view = row.findViewById(textId);
            if (view != null && text.equals(view.getText().toString()))
                return row;
        }
        throw new AssertionError("no row showing " + text);
    }
}
