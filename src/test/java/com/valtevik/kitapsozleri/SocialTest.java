/*
 * Drives the home activity's timeline (section 0), trending posts (section 1) and profile (section
 * 4) sections, and the add-post, edit-profile, crop and preview activities, under Robolectric.
 * Each step is checked against the view tree, the "en" database through App.value and App.sql, and
 * the key-value store through App.firebase. Backend failures are injected by request name through
 * backend.Backend.failing and always removed in finally. A @Before hook installs a serial
 * AsyncTask executor whose hand-overs App.settle can see. find and texts read the top fragment's
 * view, posts opens the Posts tab, and failedToggle and refreshKeepsSpinning package checks that
 * several tests repeat. Tests that change shared rows or store entries put them back in finally.
 */
package com.valtevik.kitapsozleri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.valtevik.kitapsozleri.Fragments.FragmentBookComments;
import com.valtevik.kitapsozleri.Fragments.FragmentFollow;
import com.valtevik.kitapsozleri.Fragments.FragmentLikers;
import com.valtevik.kitapsozleri.Fragments.FragmentProfile;
import com.valtevik.kitapsozleri.Fragments.FragmentUser;
import com.valtevik.kitapsozleri.ListItems.TimelineBaseListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/** The social jobs: timeline, profiles, follows, posts, favourites, blocks and profile editing. A tall screen shows whole lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class SocialTest {

    /**
     * The app's AsyncTasks still run one after another, but each hand-over to the pool returns only once a thread has taken
     * the task, so App.settle never sees an idle pool while a task is on its way to a thread (a slow machine showed that gap).
     */
    @Before
    public void handOverTasksVisibly() {
        // Queue of wrapped tasks waiting to run. It also serves as the lock for every step of the
        // hand-over.
        ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        // Holds the task now running, in a one-element array so that the lambdas can replace it;
        // null means no task is running.
        Runnable[] active = {null};
        Runnable next = () -> {
            synchronized (tasks) {
                // Polls the next task and records it as active in one step. When the queue is
                // empty, active becomes null, so the next offered task starts itself.
                Runnable task = active[0] = tasks.poll();
                if (task == null)
                    return;
                // execute can return before a worker thread has picked the task up. Waiting for
                // this latch, which the task counts down as its first act, closes that gap.
                CountDownLatch started = new CountDownLatch(1);
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    started.countDown();
                    task.run();
                });
                try {
                    // The lock on tasks is held while waiting. This cannot stall the worker: the
                    // worker needs the lock only in its finally, when it calls next, and that
                    // happens after countDown.
                    started.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // Each task is wrapped so that, once it ends, even by throwing, the next queued task is
        // started from the same worker thread. That is what keeps them one after another.
        Executor serial = task -> {
            synchronized (tasks) {
                tasks.offer(() -> {
                    try {
                        task.run();
                    } finally {
                        next.run();
                    }
                });
                // A task is started here only when none is running; otherwise the running task's
                // finally starts it.
                if (active[0] == null)
                    next.run();
            }
        };
        // Every AsyncTask in these tests now goes through this serial executor, except where a
        // test installs its own.
        ShadowPausedAsyncTask.overrideExecutor(serial);
    }

    @Test
    public void timelineTabsShowEveryonesEventsAndOnlyFollowedUsersEvents() {
        ActivityHome home = App.ayse();
        App.section(home, 0);
        // The first page lists everyone's events and the second only those of followed users.
        // rows() drops the "… ago" endings so that the texts can be compared.
        List<String> all = rows(App.page(home, R.id.pager, 0).getView().findViewById(R.id.listViewTimeline));
        List<String> following = rows(App.page(home, R.id.pager, 1).getView().findViewById(R.id.listViewTimeline));
        assertTrue(following.toString(), following.contains("zeynep, following ayse."));
        // Each row on the following tab must start with the name of one of the two users followed
        // in the fixture data. The everyone tab must hold at least one row from someone else.
        for (String row : following)
            assertTrue(row, row.startsWith("mehmet") || row.startsWith("zeynep"));
        assertTrue(all.toString(), all.stream().anyMatch(row -> !row.startsWith("mehmet") && !row.startsWith("zeynep")));
    }

    @Test
    public void anotherUsersProfileOpensFromATimelineRow() {
        ActivityHome home = App.ayse();
        App.section(home, 0);
        ListView list = App.page(home, R.id.pager, 1).getView().findViewById(R.id.listViewTimeline);
        int row = 0;
        // The tall screen lays out every row, so getChildAt reaches each one; the loop stops at
        // the first row by the wanted user.
        while (!((TextView) list.getChildAt(row).findViewById(R.id.txtTimelineText)).getText().toString().startsWith("mehmet"))
            row++;
        App.click(list.getChildAt(row).findViewById(R.id.imgTimelineUser));
        assertTrue(App.top(home) instanceof FragmentUser);
        assertEquals("mehmet", home.getSupportActionBar().getTitle());
        assertTrue(texts(home).containsAll(Arrays.asList("Ankara", "Unfollow", "Which Dostoevsky should I read first?")));
    }

    @Test
    public void myProfileShowsMyDetailsCountsAndPosts() {
        ActivityHome home = App.ayse();
        App.section(home, 4);
        assertTrue(App.top(home) instanceof FragmentProfile);
        assertEquals("ayse", home.getSupportActionBar().getTitle());
        assertTrue(texts(home).containsAll(Arrays.asList("Istanbul", "ayse.reads", "23.04.1990", "Started re-reading Hamlet tonight.")));
        assertEquals("5", ((TextView) find(home, R.id.txt_followers_count)).getText().toString());
        assertEquals("2", ((TextView) find(home, R.id.txt_following_count)).getText().toString());
    }

    @Test
    public void followAndUnfollowFromAUsersProfile() throws Exception {
        ActivityHome home = App.ayse();
        App.section(home, 1);
        // Tapping the user name on a post opens its author's profile.
        App.click(App.row(posts(home), "Dorian Gray is still unsettling.").findViewById(R.id.txt_username));
        assertEquals("elif", home.getSupportActionBar().getTitle());
        TextView follow = find(home, R.id.txt_follow);
        assertEquals("Follow", follow.getText().toString());
        App.click(find(home, R.id.card_follow));
        assertEquals("Unfollow", follow.getText().toString());
        // Following writes a follow row from user 1 to user 5 and a push row whose body names the
        // follower.
        assertEquals("1", App.value("en", "SELECT COUNT(*) FROM follow WHERE Follower = 1 AND Following = 5"));
        assertEquals("ayse started following you", App.value("en", "SELECT Body FROM push WHERE Target = '5' ORDER BY ID DESC LIMIT 1"));
        App.click(find(home, R.id.card_follow));
        // Unfollowing asks for confirmation, and only the positive button removes the follow row.
        App.click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Follow", follow.getText().toString());
        assertEquals("0", App.value("en", "SELECT COUNT(*) FROM follow WHERE Follower = 1 AND Following = 5"));
    }

    @Test
    public void followersListTogglesFollowAndOpensProfiles() throws Exception {
        ActivityHome home = App.ayse();
        App.section(home, 4);
        App.click(find(home, R.id.lyt_followers));
        assertTrue(App.top(home) instanceof FragmentFollow);
        assertEquals("ayse Followers", home.getSupportActionBar().getTitle());
        ListView list = find(home, R.id.followListView);
        // The list texts alternate between a user name and that row's follow button label.
        assertEquals("[can, Follow, emre, Follow, mehmet, Unfollow, selin, Follow, zeynep, Unfollow]", App.texts(list, new ArrayList<>()).toString());
        // Adapter position 0 comes before the first follower, so child 1 is the first follower's
        // row, which is user 4.
        Button button = list.getChildAt(1).findViewById(R.id.button_follow);
        App.click(button);
        assertEquals("Unfollow", button.getText().toString());
        assertEquals("1", App.value("en", "SELECT COUNT(*) FROM follow WHERE Follower = 1 AND Following = 4"));
        App.click(button);
        assertEquals("Follow", button.getText().toString());
        assertEquals("0", App.value("en", "SELECT COUNT(*) FROM follow WHERE Follower = 1 AND Following = 4"));
        // Clicking the same row as a list item opens that user's profile.
        list.performItemClick(list.getChildAt(1), 1, 0);
        App.settle();
        assertEquals("can", home.getSupportActionBar().getTitle());
    }

    @Test
    public void postsTabListsEveryonesPostsNewestFirst() {
        ActivityHome home = App.ayse();
        App.section(home, 1);
        List<String> texts = App.texts(posts(home), new ArrayList<>());
        // The list is newest first, so a newer post has a smaller index than an older one.
        assertTrue(texts.toString(), texts.indexOf("Started re-reading Hamlet tonight.") < texts.indexOf("Which Dostoevsky should I read first?"));
        assertTrue(texts.indexOf("Which Dostoevsky should I read first?") < texts.indexOf("Buy cheap followers now!!!"));
    }

    @Test
    public void writingAPostReloadsMyProfileWithIt() throws Exception {
        // Twelve posts dated 11 to 22 days back give the profile more posts than fit on its first
        // page.
        for (int i = 1; i <= 12; i++)
            App.sql("en", "INSERT INTO post(UserID, Text, Created) VALUES(1, ?, DATEADD(DAY, -10 - ?, LOCALTIMESTAMP))", "Older post " + i, i);
        ActivityHome home = App.ayse();
        App.section(home, 4);
        App.click(find(home, R.id.button_add_post));
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        ActivityAddPost add = Robolectric.buildActivity(ActivityAddPost.class, request).setup().get();
        ((EditText) add.findViewById(R.id.txt_add_post)).setText("A post from the social test");
        try {
            App.click(add.findViewById(R.id.button_share));
            assertTrue(add.isFinishing());
            // ActivityAddPost finishes with result code 99 after sharing, and home reloads the
            // profile when it receives that code.
            assertEquals(99, shadowOf(add).getResultCode());
            shadowOf(home).receiveResult(request, 99, shadowOf(add).getResultIntent());
            // the user scrolls on while the reload is on its way
            ((RecyclerView) find(home, R.id.rv_posts)).scrollBy(0, 300);
            App.settle();
            assertTrue(texts(home).contains("A post from the social test"));
            assertEquals("1", App.value("en", "SELECT COUNT(*) FROM post WHERE UserID = 1 AND Text = ?", "A post from the social test"));
        } finally {
            // AND binds tighter than OR, so this deletes the new post, whoever wrote it, and user
            // 1's "Older post" rows.
            App.sql("en", "DELETE FROM post WHERE Text = ? OR UserID = 1 AND Text LIKE 'Older post %'", "A post from the social test");
        }
    }

    @Test
    public void likingAPostCountsItListsMeAsLikerAndUnlikingTakesItBack() throws Exception {
        ActivityHome home = App.ayse();
        App.section(home, 1);
        View row = App.row(posts(home), "Finished War and Peace at last!");
        // The count is read from the same row view after each click, so it proves the row updates
        // in place.
        TextView count = row.findViewById(R.id.txt_like_count);
        App.click(row.findViewById(R.id.img_like));
        assertEquals("1", count.getText().toString());
        assertEquals("1", App.value("en", "SELECT COUNT(*) FROM likes WHERE ObjType = 4 AND ObjID = 3 AND UserID = 1"));
        App.click(row.findViewById(R.id.img_like));
        assertEquals("0", count.getText().toString());
        assertEquals("0", App.value("en", "SELECT COUNT(*) FROM likes WHERE ObjType = 4 AND ObjID = 3"));
        // Tapping a post's like count opens the list of users who liked it.
        App.click(App.row(posts(home), "Which Dostoevsky should I read first?").findViewById(R.id.txt_like_count));
        assertTrue(App.top(home) instanceof FragmentLikers);
        assertTrue(texts(home).contains("ayse"));
    }

    @Test
    public void deletingMyPostRemovesItFromProfileAndStore() throws Exception {
        App.sql("en", "INSERT INTO post(UserID, Text) VALUES(1, ?)", "A post to delete");
        ActivityHome home = App.ayse();
        App.section(home, 4);
        RecyclerView list = find(home, R.id.rv_posts);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (App.text(list.getChildAt(i), "A post to delete") != null)
                row = list.getChildAt(i);
        App.click(row.findViewById(R.id.img_post_menu));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu of one's own post hides the block item and offers delete.
        assertFalse(popup.getMenu().findItem(R.id.action_block).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
        App.settle();
        assertEquals("Post deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(texts(home).contains("A post to delete"));
        // Only the deleted post leaves the reloaded profile; the user's other posts remain.
        assertTrue(texts(home).contains("Started re-reading Hamlet tonight."));
        assertEquals("0", App.value("en", "SELECT COUNT(*) FROM post WHERE Text = ?", "A post to delete"));
    }

    @Test
    public void favouritesOpenOnTheTappedTabAndListEachKind() {
        ActivityHome home = App.ayse();
        App.section(home, 4);
        App.click(find(home, R.id.lyt_books_count));
        assertEquals("Favourites", home.getSupportActionBar().getTitle());
        ViewPager pager = find(home, R.id.pager_favorites);
        // Tapping the books counter opens the favourites on tab 1, the books tab.
        assertEquals(1, pager.getCurrentItem());
        // One expected text per tab, in tab order: a quote, a book, an author and a post. The
        // books tab must also show the year.
        String[] expected = {"Brevity is the soul of wit.", "Pride and Prejudice", "Jane Austen", "Which Dostoevsky should I read first?"};
        for (int tab = 0; tab < 4; tab++) {
            pager.setCurrentItem(tab);
            App.settle();
            List<String> texts = App.texts(App.page(home, R.id.pager_favorites, tab).getView(), new ArrayList<>());
            assertTrue(texts.toString(), texts.contains(expected[tab]));
            assertTrue(texts.toString(), tab != 1 || texts.contains("1813"));
        }
    }

    @Test
    public void hidingAUsersPostsDropsThemFromThePostsFeed() throws Exception {
        ActivityHome home = App.ayse();
        App.section(home, 1);
        App.click(App.row(posts(home), "Buy cheap followers now!!!").findViewById(R.id.img_post_menu));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu of another user's post hides delete and offers block, which asks for
        // confirmation before hiding.
        assertFalse(popup.getMenu().findItem(R.id.action_delete).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_block));
        App.settle();
        App.click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("This user's posts are hidden", ShadowToast.getTextOfLatestToast());
        try {
            // Hiding writes a block row of Type 1. Reopening the section shows the feed without
            // that user's posts but with the others.
            assertEquals("1", App.value("en", "SELECT COUNT(*) FROM block WHERE Blocker = 1 AND Blocked = 15 AND Type = 1"));
            App.section(home, 1);
            List<String> texts = App.texts(posts(home), new ArrayList<>());
            assertTrue(texts.contains("Dorian Gray is still unsettling."));
            assertFalse(texts.contains("Buy cheap followers now!!!"));
        } finally {
            App.sql("en", "DELETE FROM block WHERE Blocker = 1 AND Blocked = 15");
        }
    }

    @Test
    public void addedQuotesCounterListsTheUsersQuotes() {
        ActivityHome home = App.ayse();
        App.section(home, 4);
        App.click(find(home, R.id.lyt_added_count));
        assertTrue(texts(home).containsAll(Arrays.asList("I declare after all there is no enjoyment like reading!",
                "Vanity and pride are different things, though the words are often used synonymously.")));
    }

    @Test
    public void blockingAUserWritesTheBlockAndDropsFollowsUntilUnblocked() throws Exception {
        // The follow's Created value is saved because blocking deletes the follow; finally puts it
        // back unchanged with MERGE.
        String since = App.value("en", "SELECT Created FROM follow WHERE Follower = 4 AND Following = 1");
        ActivityHome home = App.ayse();
        App.section(home, 1);
        App.click(App.row(posts(home), "Our book club meets on Friday.").findViewById(R.id.txt_username));
        assertEquals("can", home.getSupportActionBar().getTitle());
        Menu menu = shadowOf(home).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_block).isVisible());
        assertFalse(menu.findItem(R.id.action_unblock).isVisible());
        try {
            // Sends the block item through the activity's options-panel path, as a tap in the
            // options menu would.
            home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_block));
            App.settle();
            assertEquals(Boolean.TRUE, App.firebase("block/fb-ayse/fb-can"));
            // Blocking writes a store entry under the signed-in user's key and removes follows in
            // both directions between the two users.
            assertEquals("0", App.value("en", "SELECT COUNT(*) FROM follow WHERE 4 IN (Follower, Following) AND 1 IN (Follower, Following)"));
            assertTrue(menu.findItem(R.id.action_unblock).isVisible());
            // Unblocking removes the store entry, and the menu offers block again.
            home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_unblock));
            App.settle();
            assertEquals(null, App.firebase("block/fb-ayse/fb-can"));
            assertTrue(menu.findItem(R.id.action_block).isVisible());
        } finally {
            App.sql("en", "MERGE INTO follow(Follower, Following, Created) VALUES(4, 1, ?)", since);
        }
    }

    @Test
    public void commentsCounterListsTheUsersCommentsAndOpensTheBooksComments() {
        ActivityHome home = App.ayse();
        App.section(home, 4);
        App.click(find(home, R.id.lyt_comments));
        ListView list = find(home, R.id.listView_comments);
        assertTrue(App.texts(list, new ArrayList<>()).containsAll(Arrays.asList("the best tragedy ever written", "the opening line says it all")));
        int row = 0;
        // The row with the wanted comment is found by its text, and clicking it opens that book's
        // comments.
        while (App.text(list.getChildAt(row), "the opening line says it all") == null)
            row++;
        list.performItemClick(list.getChildAt(row), row, 0);
        App.settle();
        assertTrue(App.top(home) instanceof FragmentBookComments);
    }

    @Test
    public void profilePhotoOpensFullScreen() {
        ActivityHome home = App.ayse();
        App.section(home, 4);
        App.click(find(home, R.id.img_profile));
        ActivityUserImage image = App.started(ActivityUserImage.class);
        // The full-screen activity gets the photo URL built from the server system property and
        // user 1's image path. The test then waits until the image has loaded into the view.
        assertEquals(System.getProperty("kitapsozleri.server") + "/apps/books/img/profile_images/main/1.jpg", image.getIntent().getStringExtra("IMAGE_URL"));
        assertTrue(App.until(() -> ((android.widget.ImageView) image.findViewById(R.id.photo_view)).getDrawable() != null));
    }

    @Test
    public void editingMyProfileSavesFieldsNameAndCroppedPhoto() throws Exception {
        ActivityHome home = App.signIn(App.home(), "fb-editor", "editor@example.com", "editor");
        String id = App.value("en", "SELECT ID FROM users WHERE Mail = ?", "editor@example.com");
        App.section(home, 4);
        App.click(find(home, R.id.button_edit_profile));
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        ActivityEditProfile edit = Robolectric.buildActivity(ActivityEditProfile.class, request).setup().get();
        // The edit form starts from the name given at sign-in.
        assertEquals("editor", ((EditText) edit.findViewById(R.id.edit_username)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_username)).setText("book worm");
        ((EditText) edit.findViewById(R.id.edit_location)).setText("Bursa");
        ((EditText) edit.findViewById(R.id.edit_instagram)).setText("worm.reads");
        App.click(edit.findViewById(R.id.edit_birthday));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so month 5 is June: the field shows "12.06.1991"
        // and the database stores "1991-06-12".
        picker.updateDate(1991, 5, 12);
        App.click(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
        assertEquals("12.06.1991", ((EditText) edit.findViewById(R.id.edit_birthday)).getText().toString());

        App.click(edit.findViewById(R.id.button_change_photo));
        // A 300×200 JPEG written to a temp file stands in for the picked photo. Its Uri answers
        // the picker request, which then leads to a crop request.
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent cropRequest = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The crop activity's result is fed back to the edit screen. The edit screen then starts
        // the preview, whose set-image menu item returns the chosen photo.
        ActivityImageCrop crop = Robolectric.buildActivity(ActivityImageCrop.class, cropRequest).setup().get();
        App.click(crop.findViewById(R.id.button_crop));
        shadowOf(edit).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        Intent previewRequest = shadowOf(edit).getNextStartedActivityForResult().intent;
        ActivityProfileImage preview = Robolectric.buildActivity(ActivityProfileImage.class, previewRequest).setup().get();
        assertTrue(shadowOf(preview).clickMenuItem(R.id.action_set_image));
        shadowOf(edit).receiveResult(previewRequest, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        App.click(edit.findViewById(R.id.button_save));
        assertTrue(edit.isFinishing());
        // Saving finishes with result code 98, and home reloads the profile when it receives it.
        assertEquals(98, shadowOf(edit).getResultCode());
        shadowOf(home).receiveResult(request, 98, shadowOf(edit).getResultIntent());
        App.settle();

        List<String> texts = texts(home);
        // Spaces are removed from the user name, so "book worm" is saved and shown as "bookworm".
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("bookworm", "Bursa", "worm.reads", "12.06.1991")));
        assertEquals("bookworm|Bursa|worm.reads|1991-06-12", App.value("en", "SELECT Username || '|' || Location || '|' || Instagram || '|' || Birthday FROM users WHERE ID = ?", id));
        String image = App.value("en", "SELECT Image FROM users WHERE ID = ?", id);
        // The stored image path contains the user id followed by "_", and the same URL and name
        // are written to the user's store entry.
        assertTrue(image, image.contains("/profile_images/main/" + id + "_"));
        assertEquals(image, App.firebase("users/fb-editor/imageUrl"));
        assertEquals("bookworm", App.firebase("users/fb-editor/name"));
    }

    @Test
    public void aTakenUserNameReopensTheNameDialogUntilAFreeOneIsGiven() throws Exception {
        ActivityHome home = App.signIn(App.home(), "fb-namer", "namer@example.com", "namer");
        App.section(home, 4);
        App.click(find(home, R.id.button_edit_profile));
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        ActivityEditProfile edit = Robolectric.buildActivity(ActivityEditProfile.class, request).setup().get();
        ((EditText) edit.findViewById(R.id.edit_username)).setText("mehmet");
        App.click(edit.findViewById(R.id.button_save));
        shadowOf(home).receiveResult(request, 98, shadowOf(edit).getResultIntent());
        App.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's custom view holds a group of fields: a message saying the name is taken,
        // and at index 2 the input for a new name.
        ViewGroup fields = (ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertTrue(App.texts(fields, new ArrayList<>()).contains("This user name is taken"));
        assertEquals("namer", App.value("en", "SELECT Username FROM users WHERE Mail = ?", "namer@example.com"));
        ((EditText) fields.getChildAt(2)).setText("name taker");
        // In this dialog the negative button submits the new name. "name taker" has its space
        // removed, so it is saved and shown as "nametaker".
        App.click(((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("User name changed", ShadowToast.getTextOfLatestToast());
        assertEquals("nametaker", ((TextView) find(home, R.id.txt_username)).getText().toString());
        assertEquals("nametaker", App.value("en", "SELECT Username FROM users WHERE Mail = ?", "namer@example.com"));
    }

    @Test
    public void guestsSeeSignInPromptsAndCannotPost() {
        ActivityHome home = App.home();
        App.section(home, 4);
        assertEquals(View.GONE, find(home, R.id.button_edit_profile).getVisibility());
        assertEquals(View.VISIBLE, find(home, R.id.txt_sign_up_warning).getVisibility());
        App.click(find(home, R.id.button_add_post));
        assertEquals("Sign in to share a post", ShadowToast.getTextOfLatestToast());
        // A guest's tap on add post shows a toast and starts no activity.
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
        App.section(home, 1);
        ListView list = posts(home);
        // The Posts tab shows a sign-up prompt to a guest, yet still lists the posts.
        assertEquals(View.VISIBLE, App.page(home, R.id.pager, 3).getView().findViewById(R.id.txt_sign_up_to_see).getVisibility());
        assertTrue(App.texts(list, new ArrayList<>()).contains("Which Dostoevsky should I read first?"));
    }

    @Test
    public void aPostOfFiveCharactersOrLessIsRefused() throws Exception {
        ActivityHome home = App.ayse();
        App.section(home, 4);
        App.click(find(home, R.id.button_add_post));
        ActivityAddPost add = Robolectric.buildActivity(ActivityAddPost.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) add.findViewById(R.id.txt_add_post)).setText("  hello  ");
        App.click(add.findViewById(R.id.button_share));
        assertEquals("The post is too short", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals("0", App.value("en", "SELECT COUNT(*) FROM post WHERE Text = ?", "hello"));
        ((EditText) add.findViewById(R.id.txt_add_post)).setText("A post the server never gets");
        // When the backend rejects the new post, the activity must not finish with the success
        // code 99.
        backend.Backend.failing.add("set_new_post");
        try {
            App.click(add.findViewById(R.id.button_share));
        } finally {
            backend.Backend.failing.remove("set_new_post");
        }
        assertFalse(shadowOf(add).getResultCode() == 99);
    }

    @Test
    public void blocksRefuseOrHideFollowing() throws Exception {
        // One entry is a block of the signed-in user by another user; the other is a block by the
        // signed-in user.
        App.firebase("block/fb-mehmet/fb-ayse", true);
        App.firebase("block/fb-ayse/fb-can", true);
        try {
            ActivityHome home = App.ayse();
            App.section(home, 4);
            App.click(find(home, R.id.lyt_followers));
            ListView list = find(home, R.id.followListView);
            // The user who blocked the signed-in user has no follow label in the list, while the
            // user the signed-in user blocked still shows "Follow".
            assertEquals("[can, Follow, emre, Follow, mehmet, selin, Follow, zeynep, Unfollow]", App.texts(list, new ArrayList<>()).toString());
            // Following a user one has blocked is refused with a toast, from the list and from the
            // profile alike, and no follow row is written.
            App.click(list.getChildAt(1).findViewById(R.id.button_follow));
            assertEquals("Unblock this user to follow them", ShadowToast.getTextOfLatestToast());
            assertEquals("0", App.value("en", "SELECT COUNT(*) FROM follow WHERE Follower = 1 AND Following = 4"));
            list.performItemClick(list.getChildAt(1), 1, 0);
            App.settle();
            App.click(find(home, R.id.card_follow));
            assertEquals("Unblock this user to follow them", ShadowToast.getTextOfLatestToast());
            assertEquals("0", App.value("en", "SELECT COUNT(*) FROM follow WHERE Follower = 1 AND Following = 4"));
            home.onBackPressed();
            App.settle();
            // Child 3 is the row of the user who blocked the signed-in user; that profile hides
            // the follow and message cards.
            list.performItemClick(list.getChildAt(3), 3, 0);
            App.settle();
            assertEquals("mehmet", home.getSupportActionBar().getTitle());
            assertEquals(View.GONE, find(home, R.id.card_follow).getVisibility());
            assertEquals(View.GONE, find(home, R.id.card_message).getVisibility());
        } finally {
            App.firebase("block/fb-mehmet/fb-ayse", null);
            App.firebase("block/fb-ayse/fb-can", null);
        }
    }

    @Test
    public void timelineAndPostsFeedLoadTheNextPageAtTheFooterUntilTheEndAndAgainAfterARefresh() throws Exception {
        // Six extra posts by user 10, dated 11 to 16 days back, make the feed run past its first
        // pages.
        for (int i = 1; i <= 6; i++)
            App.sql("en", "INSERT INTO post(UserID, Text, Created) VALUES(10, ?, DATEADD(DAY, -10 - ?, LOCALTIMESTAMP))", "Old post " + i, i);
        try {
            ActivityHome home = App.ayse();
            App.section(home, 0);
            ListView timeline = App.page(home, R.id.pager, 0).getView().findViewById(R.id.listViewTimeline);
            // The timeline's first page holds 20 events, and the adapter adds one for the footer.
            assertEquals(20, timeline.getAdapter().getCount() - 1);
            for (int i = 0; i < 3; i++)
                App.scrollToEnd(timeline);
            // After paging, the timeline holds exactly every comment, follow, like with ObjType
            // below 4 and added quote whose user exists.
            assertEquals(App.value("en", "SELECT COUNT(*) FROM (SELECT UserID FROM comment UNION ALL SELECT Follower FROM follow UNION ALL SELECT UserID FROM likes"
                    + " WHERE ObjType < 4 UNION ALL SELECT AddUserID FROM quote) E JOIN users U ON U.ID = E.UserID"), "" + (timeline.getAdapter().getCount() - 1));
            // At the end of the data the last child, the footer, is hidden.
            assertEquals(View.GONE, timeline.getChildAt(timeline.getChildCount() - 1).getVisibility());

            App.section(home, 1);
            ListView posts = posts(home);
            // The posts feed pages 10 at a time; two scrolls reach every post, including the
            // oldest one inserted above.
            assertEquals(10, posts.getAdapter().getCount() - 1);
            for (int i = 0; i < 2; i++)
                App.scrollToEnd(posts);
            assertEquals(App.value("en", "SELECT COUNT(*) FROM post"), "" + (posts.getAdapter().getCount() - 1));
            assertTrue(App.texts(posts, new ArrayList<>()).contains("Old post 6"));
            assertEquals(View.GONE, posts.getChildAt(posts.getChildCount() - 1).getVisibility());

            // a refresh pages again from the first page, and stops its spinner on a failed reply too
            View page = App.page(home, R.id.pager, 3).getView();
            // A refresh starts again from the first page of 10, and its spinner stops.
            assertFalse(refreshKeepsSpinning(page));
            assertEquals(10, posts.getAdapter().getCount() - 1);
            App.scrollToEnd(posts);
            assertEquals(App.value("en", "SELECT COUNT(*) FROM post"), "" + (posts.getAdapter().getCount() - 1));
            backend.Backend.failing.add("get_recent_posts");
            try {
                // With the request failing, the spinner must still stop, and a toast says the data
                // could not be loaded.
                assertFalse(refreshKeepsSpinning(page));
                assertEquals("The data could not be loaded", ShadowToast.getTextOfLatestToast());
            } finally {
                backend.Backend.failing.remove("get_recent_posts");
            }
        } finally {
            App.sql("en", "DELETE FROM post WHERE UserID = 10");
        }
    }

    @Test
    public void timelineRecoversFromAFailedFirstPageAndFetchesEachPageOnce() {
        ActivityHome home = App.ayse();
        // The timeline's first page fails on entry, and a refresh must then recover it.
        backend.Backend.failing.add("get_time_line3");
        try {
            App.section(home, 0);
            assertEquals("The data could not be loaded", ShadowToast.getTextOfLatestToast());
            assertFalse(refreshKeepsSpinning(App.page(home, R.id.pager, 0).getView()));
        } finally {
            backend.Backend.failing.remove("get_time_line3");
        }
        ListView timeline = App.page(home, R.id.pager, 0).getView().findViewById(R.id.listViewTimeline);
        App.scrollToEnd(timeline);
        // After the recovery the first page of 20 is there.
        assertEquals(20, timeline.getAdapter().getCount() - 1);
        // Scrolls one screen at a time until the last position, the footer, is visible.
        while (timeline.getLastVisiblePosition() < timeline.getCount() - 1) {
            timeline.scrollListBy(timeline.getHeight());
            App.settle();
        }
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(timeline, "mOnScrollListener");
        // Two idle events in a row may both ask for the next page. Every event being unique
        // afterwards proves that the same page was not fetched and added twice.
        listener.onScrollStateChanged(timeline, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        listener.onScrollStateChanged(timeline, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        App.settle();
        Set<String> events = new HashSet<>();
        for (int i = 0; i < timeline.getAdapter().getCount() - 1; i++) {
            TimelineBaseListItem event = (TimelineBaseListItem) timeline.getAdapter().getItem(i);
            // Action, user, object and date together identify an event; Set.add returns false on a
            // repeat, and the failing event's date is printed.
            assertTrue(event.date, events.add(event.action + event.userID + event.objectID + event.date));
        }
        // More than 20 events shows that the next page did arrive.
        assertTrue(events.size() > 20);
    }

    @Test
    public void failedLikesAndFollowsLeaveTheirRowsAsTheyWere() {
        ActivityHome home = App.ayse();
        // Both requests fail for the whole test, so every toggle below must roll back.
        backend.Backend.failing.add("set_like_fav");
        backend.Backend.failing.add("set_follow");
        try {
            App.section(home, 1);
            failedToggle(App.row(posts(home), "Finished War and Peace at last!"), R.id.img_like, R.id.txt_like_count);
            App.section(home, 4);
            failedToggle(App.row(find(home, R.id.rv_posts), "Started re-reading Hamlet tonight."), R.id.img_like, R.id.txt_like_count);
            App.click(find(home, R.id.lyt_added_count));
            failedToggle(App.row(find(home, R.id.listViewFavoriteQuotes), "I declare after all there is no enjoyment like reading!"),
                    R.id.imageViewFavQuoteLike, R.id.txtFavQuoteLikeCount);
            home.onBackPressed();
            App.settle();
            App.click(find(home, R.id.lyt_followers));
            // On a follower row the button is both the toggle and the text that is compared.
            failedToggle(App.row(find(home, R.id.followListView), "emre"), R.id.button_follow, R.id.button_follow);
        } finally {
            backend.Backend.failing.remove("set_like_fav");
            backend.Backend.failing.remove("set_follow");
        }
    }

    @Test
    public void userCommentsThatFailToLoadSaySo() {
        ActivityHome home = App.ayse();
        App.section(home, 4);
        backend.Backend.failing.add("get_user_comments");
        try {
            App.click(find(home, R.id.lyt_comments));
        } finally {
            backend.Backend.failing.remove("get_user_comments");
        }
        // When the comments fail to load, the loading panel is hidden and a toast explains the
        // failure.
        assertEquals(View.GONE, find(home, R.id.loadingPanel).getVisibility());
        assertEquals("The data could not be loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overlappingQuoteLikesInFavouritesKeepEachTheirOwnChoice() {
        // The Created values of the user's two existing quote likes are saved, so finally can put
        // both rows back as they were.
        String[] created = {App.value("en", "SELECT Created FROM likes WHERE ObjType = 2 AND ObjID = 1 AND UserID = 1"),
                App.value("en", "SELECT Created FROM likes WHERE ObjType = 2 AND ObjID = 2 AND UserID = 1")};
        ActivityHome home = App.ayse();
        App.section(home, 4);
        App.click(find(home, R.id.lyt_books_count));
        ((ViewPager) find(home, R.id.pager_favorites)).setCurrentItem(0);
        App.settle();
        ListView list = App.page(home, R.id.pager_favorites, 0).getView().findViewById(R.id.listViewFavoriteQuotes);
        View first = App.row(list, "To be, or not to be: that is the question."), second = App.row(list, "Brevity is the soul of wit.");
        try {
            // The first quote starts liked, so this click unlikes it and the next one likes it
            // again.
            App.click(first.findViewById(R.id.imageViewFavQuoteLike));
            // the like of the first and the unlike of the second both run before either answer is shown
            List<Runnable> held = new ArrayList<>();
            // From here on, tasks are collected instead of run, so both requests are sent before
            // either answer is shown.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            App.click(first.findViewById(R.id.imageViewFavQuoteLike));
            App.click(second.findViewById(R.id.imageViewFavQuoteLike));
            held.forEach(Runnable::run);
            App.settle();
            // Each row must keep its own last choice: the first is liked again, and the second is
            // unliked.
            assertTrue(heart(first));
            assertFalse(heart(second));
        } finally {
            App.sql("en", "DELETE FROM likes WHERE ObjType = 2 AND ObjID IN (1, 2) AND UserID = 1");
            // The array is cast to Object[] so that its two values fill the two parameters instead
            // of being passed as one argument.
            App.sql("en", "INSERT INTO likes(ObjType, ObjID, UserID, DevID, Created) VALUES(2, 1, 1, 'dev-ayse', ?), (2, 2, 1, 'dev-ayse', ?)", (Object[]) created);
        }
    }

    @Test
    public void aReusedFollowRowHeedsOnlyItsNewUsersBlock() {
        ActivityHome home = App.ayse();
        App.section(home, 4);
        App.click(find(home, R.id.lyt_followers));
        ListView list = find(home, R.id.followListView);
        // The row built for position 1 is rebound to position 2, as a list does when it reuses a
        // row. The view now shows the user at position 2.
        View row = list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(2, row, list);
        try {
            // A block by the row's former user must not hide the follow button of the user the row
            // now shows.
            App.firebase("block/fb-can/fb-ayse", true);
            assertEquals("emre", App.textOf(row, R.id.txt_username));
            assertEquals(View.VISIBLE, row.findViewById(R.id.button_follow).getVisibility());
        } finally {
            App.firebase("block/fb-can/fb-ayse", null);
        }
    }

    /** The user pulls the page's list down to refresh it; whether its spinner still turns once all has settled. */
    private static boolean refreshKeepsSpinning(View page) {
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_refresh);
        // setRefreshing does not call the listener, so the pull is acted out by setting the
        // spinner and then calling the listener read by reflection.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        App.settle();
        return swipe.isRefreshing();
    }

    /** Taps a row's toggle whose request fails: the row shows what it showed before, and the user is told. */
    private static void failedToggle(View row, int toggle, int shown) {
        String before = App.textOf(row, shown);
        // Clears earlier toasts, so only a toast raised by this tap can meet the check below.
        ShadowToast.reset();
        App.click(row.findViewById(toggle));
        assertEquals(before, App.textOf(row, shown));
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
    }

    private static boolean heart(View row) {
        ImageView view = row.findViewById(R.id.imageViewFavQuoteLike);
        // Two drawables from the same resource share their ConstantState, so this tells whether
        // the heart image is shown.
        return view.getDrawable().getConstantState().equals(view.getResources().getDrawable(R.drawable.heart).getConstantState());
    }

    /** The trending section's Posts tab. */
    private static ListView posts(ActivityHome home) {
        ((ViewPager) find(home, R.id.pager)).setCurrentItem(3);
        // Settling lets the pager create the tab's fragment view before the list is looked up in
        // it.
        App.settle();
        return App.page(home, R.id.pager, 3).getView().findViewById(R.id.listViewFavoritePosts);
    }

    /** The timeline rows' sentences without their "… ago" ending. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txtTimelineText);
            // Children without a timeline text, such as the footer, are skipped.
            if (text != null)
                rows.add(text.getText().toString().replaceAll(" [^ ]+ [^ ]+ ago$| just now$", ""));
        }
        return rows;
    }

    private static List<String> texts(ActivityHome home) {
        return App.texts(App.top(home).getView(), new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(ActivityHome home, int id) {
        // The cast is unchecked, so a view of another type fails with a ClassCastException where
        // the caller uses it.
        return (T) App.top(home).getView().findViewById(id);
    }
}
