package com.valtevik.kitapsozleri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.valtevik.kitapsozleri.Fragments.FragmentChats;
import com.valtevik.kitapsozleri.Fragments.FragmentSearchUser;
import com.valtevik.kitapsozleri.Fragments.FragmentUser;
import com.valtevik.kitapsozleri.Functions.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void textMessageReachesThePartnersChatListAndIsMarkedSeen() {
        reset();
        signIn("mehmet");
        int pushes = pushes();
        ActivityChat chat = messageFromProfile(signIn("ayse"), "mehmet");
        assertEquals("mehmet", ((TextView) chat.findViewById(R.id.custom_bar_title)).getText().toString());
        send(chat, "");
        assertNull(App.firebase("messages/fb-ayse/fb-mehmet"));
        send(chat, "Have you read Hamlet?");
        assertTrue(App.texts(chat).contains("Have you read Hamlet?"));
        Map<String, Object> message = only("messages/fb-mehmet/fb-ayse");
        assertEquals("Have you read Hamlet?", message.get("message"));
        assertEquals("TEXT", message.get("type"));
        assertEquals(message, only("messages/fb-ayse/fb-mehmet"));
        assertTrue(App.until(() -> pushes() == pushes + 1));
        View tick = ((RecyclerView) chat.findViewById(R.id.messages_list)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_seen);
        assertEquals(View.INVISIBLE, tick.getVisibility());

        ActivityHome home = signIn("mehmet");
        View row = row(chatList(home), "ayse");
        TextView preview = row.findViewById(R.id.user_single_status);
        assertEquals("Have you read Hamlet?", preview.getText().toString());
        assertEquals(home.getColor(R.color.tabseledtedtext), preview.getCurrentTextColor());
        App.click(row);
        ActivityChat reply = App.started(ActivityChat.class);
        assertTrue(App.texts(reply).contains("Have you read Hamlet?"));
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
        row.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete_chat));
        App.settle();
        assertEquals(View.GONE, row.getVisibility());
        assertNotNull(App.firebase("chat/fb-mehmet/fb-ayse/show"));
        assertNotNull(only("messages/fb-mehmet/fb-ayse"));
        assertEquals(View.GONE, row(chatList(home), "ayse").getVisibility());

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
        long day = LocalDate.now().atTime(0, 0, 1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        Map<String, Object> last = null;
        for (int i = 1; i <= 25; i++) {
            last = new HashMap<>(Map.of("message", "message " + i, "type", "TEXT", "time", day + i, "from", "fb-mehmet"));
            String key = "-M" + (char) ('A' + i);
            App.firebase("messages/fb-ayse/fb-mehmet/" + key, last);
            App.firebase("messages/fb-mehmet/fb-ayse/" + key, last);
        }
        App.firebase("chat/fb-ayse/fb-mehmet/lastChatMessage", last);
        ActivityHome home = signIn("ayse");
        App.click(row(chatList(home), "mehmet"));
        ActivityChat chat = App.started(ActivityChat.class);
        RecyclerView messages = chat.findViewById(R.id.messages_list);
        assertEquals(20, messages.getAdapter().getItemCount());
        assertTrue((Long) App.firebase("chat/fb-ayse/fb-mehmet/seen") > day + 25);

        messages.scrollToPosition(0);
        App.settle();
        SwipeRefreshLayout swipe = chat.findViewById(R.id.message_swipe_layout);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 600; y += 30)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // Robolectric draws nothing, so the spinner's animation never ends to hand the pull to the listener: done here.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        App.settle();
        assertEquals(25, messages.getAdapter().getItemCount());
        messages.scrollToPosition(0);
        App.settle();
        assertTrue(App.texts(chat).contains("message 1"));
    }

    @Test
    public void replyToAPostSendsTheMessageWithThePost() {
        reset();
        signIn("mehmet");
        ActivityHome home = signIn("ayse");
        openProfile(home, "mehmet");
        View post = row(App.top(home).getView().findViewById(R.id.rv_posts), R.id.txt_text, "Which Dostoevsky should I read first?");
        post.findViewById(R.id.img_reply).performClick();
        ActivityChat chat = App.started(ActivityChat.class);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.post_layout).getVisibility());
        assertEquals("Which Dostoevsky should I read first?", ((TextView) chat.findViewById(R.id.txt_post)).getText().toString());
        send(chat, "Crime and Punishment");
        assertEquals(View.GONE, chat.findViewById(R.id.post_layout).getVisibility());
        Map<String, Object> message = only("messages/fb-ayse/fb-mehmet");
        assertEquals("QUOTE", message.get("type"));
        assertTrue(((String) message.get("message")).startsWith("Crime and Punishment~POST~Which Dostoevsky should I read first?~POST~mehmet~POST~"));
        assertTrue(App.texts(chat).containsAll(List.of("Crime and Punishment", "Which Dostoevsky should I read first?")));
        assertEquals("Crime and Punishment", ((TextView) row(chatList(signIn("mehmet")), "ayse").findViewById(R.id.user_single_status)).getText().toString());
    }

    @Test
    public void galleryImageIsCroppedUploadedAndSent() throws Exception {
        reset();
        signIn("mehmet");
        ActivityHome home = signIn("ayse");
        ActivityChat chat = messageFromProfile(home, "mehmet");
        chat.findViewById(R.id.chat_add_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.post_gallery).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        File photo = new File(chat.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(App.until(() -> shadowOf(chat).peekNextStartedActivityForResult() != null));
        Intent cropRequest = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals("chat_images", cropRequest.getStringExtra("type"));
        ActivityImageCrop crop = Robolectric.buildActivity(ActivityImageCrop.class, cropRequest).setup().get();
        crop.findViewById(R.id.button_crop).performClick();
        shadowOf(chat).receiveResult(cropRequest, Activity.RESULT_OK, null);
        assertTrue(App.until(() -> App.firebase("messages/fb-mehmet/fb-ayse") != null));
        Map<String, Object> message = only("messages/fb-mehmet/fb-ayse");
        assertEquals("IMAGE", message.get("type"));
        String url = (String) message.get("message");
        assertTrue(url, url.startsWith(System.getProperty("kitapsozleri.server") + "/apps/books/img/chat_images/fb/fb-ayse_"));
        URLConnection image = new URL(url).openConnection();
        assertEquals("image/jpeg", image.getContentType());
        assertTrue(image.getInputStream().readAllBytes().length > 0);

        RecyclerView messages = chat.findViewById(R.id.messages_list);
        messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_message).performClick();
        assertEquals(url, App.started(ActivityUserImage.class).getIntent().getStringExtra("IMAGE_URL"));
        assertEquals("Photo", ((TextView) row(chatList(home), "mehmet").findViewById(R.id.user_single_status)).getText().toString());
    }

    @Test
    public void typingAndOnlineShowInThePartnersHeader() {
        reset();
        signIn("mehmet");
        ActivityChat mine = messageFromProfile(signIn("ayse"), "mehmet");
        ActivityChat theirs = messageFromProfile(signIn("mehmet"), "ayse");
        TextView status = theirs.findViewById(R.id.custom_bar_seen);
        assertEquals("online", status.getText().toString());
        ((EditText) mine.findViewById(R.id.chat_message_view)).setText("Did you");
        App.settle();
        assertEquals("TYPING", App.firebase("users/fb-ayse/onlineStatus/onlineStatusType"));
        assertEquals("fb-mehmet", App.firebase("users/fb-ayse/onlineStatus/typingUserId"));
        assertEquals("typing…", status.getText().toString());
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
        App.firebase("block/fb-ayse/fb-mehmet", true);
        App.click(row(chatList(home), "mehmet"));
        ActivityChat chat = App.started(ActivityChat.class);
        send(chat, "still there?");
        assertEquals("Unblock this user to send messages", ShadowToast.getTextOfLatestToast());
        chat.findViewById(R.id.chat_add_btn).performClick();
        assertEquals("Unblock this user to send messages", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.post_gallery));
        assertEquals(1, ((Map<?, ?>) App.firebase("messages/fb-mehmet/fb-ayse")).size());

        App.firebase("block/fb-ayse/fb-mehmet", null);
        App.click(row(chatList(home), "mehmet"));
        chat = App.started(ActivityChat.class);
        App.firebase("block/fb-mehmet/fb-ayse", true);
        App.settle();
        assertEquals("You cannot message this user", ShadowToast.getTextOfLatestToast());
        ActivityHome back = App.started(ActivityHome.class);
        assertTrue(App.top(back) instanceof FragmentChats);
        send(chat, "why?");
        assertEquals(1, ((Map<?, ?>) App.firebase("messages/fb-mehmet/fb-ayse")).size());
        App.firebase("block/fb-mehmet/fb-ayse", null);
    }

    @Test
    public void guestsAreOfferedNoChatList() {
        ActivityHome home = App.home();
        App.section(home, 4);
        assertFalse(shadowOf(home).getOptionsMenu().findItem(R.id.action_chat).isVisible());
    }

    /** Signs out whoever is signed in (profile menu, confirmed) and signs in with Google as this seed user. */
    private static ActivityHome signIn(String name) {
        ActivityHome home = App.home();
        if (!Constants.myUserInfo.getUserID().isEmpty()) {
            App.section(home, 4);
            shadowOf(home).clickMenuItem(R.id.action_logout);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            home = App.started(ActivityHome.class);
        }
        return App.signIn(home, "fb-" + name, name + "@example.com", name);
    }

    private static void reset() {
        for (String table : new String[] {"chat", "messages", "block"})
            for (String path : new String[] {"/fb-ayse/fb-mehmet", "/fb-mehmet/fb-ayse"})
                App.firebase(table + path, null);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> only(String path) {
        Map<String, Object> messages = (Map<String, Object>) App.firebase(path);
        assertEquals(1, messages.size());
        return (Map<String, Object>) messages.values().iterator().next();
    }

    private static int pushes() {
        return Integer.parseInt(App.value("en", "SELECT COUNT(*) FROM push WHERE Target = ? AND Sender = ?", "fb-mehmet", "fb-ayse"));
    }

    private static void openProfile(ActivityHome home, String name) {
        App.section(home, 2);
        FloatingSearchView bar = home.findViewById(R.id.floating_search_view);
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
                assertTrue(App.until(() -> users.getAdapter() != null && users.getAdapter().getCount() > 1));
                users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
            }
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

    private static RecyclerView chatList(ActivityHome home) {
        App.section(home, 4);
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
        App.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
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
