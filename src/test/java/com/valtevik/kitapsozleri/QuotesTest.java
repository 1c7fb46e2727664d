/*
 * Exercises a book's quote page, the trending quotes, likers, comments, sharing and the review
 * prompt against the test server, through the shared App helpers and Robolectric shadows. Most
 * tests reach Hamlet's page through hamlet(), pick rows with row(), which allows for the list's
 * header, and wait for replies with expect() or App.until before asserting. Tests that write to
 * the server's database undo it in finally. Tests that make a request fail through
 * backend.Backend.failing always take the name out again, so each test starts from the same seeded
 * data.
 */
package com.valtevik.kitapsozleri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import com.valtevik.kitapsozleri.Fragments.FragmentBook;
import com.valtevik.kitapsozleri.Fragments.FragmentBookComments;
import com.valtevik.kitapsozleri.Fragments.FragmentLikers;
import com.valtevik.kitapsozleri.Fragments.FragmentUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class QuotesTest {

    /**
     * The first quote both on Hamlet's page and in the trending list; the text share also expects
     * it at the start of the shared text.
     */
    private static final String TO_BE = "To be, or not to be: that is the question.";

    /** Waits for the app's answer (animations and replies finish after App.settle may return), then checks it. */
    private static void expect(Object expected, Supplier<Object> actual) {
        // The result of App.until is ignored on purpose: if the wait gives up, the assert that
        // follows still fails with both values in its message.
        App.until(() -> expected.equals(actual.get()));
        assertEquals(expected, actual.get());
    }

    /** Trending, books tab, the first (most liked) book: Hamlet's page. */
    private static ListView hamlet(ActivityHome home) {
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        // Pager page 1 is the books tab. Position 1 holds the first book, so the wait needs at
        // least two children before the click.
        ListView books = home.findViewById(R.id.listViewFavoriteMovies);
        App.until(() -> books.getChildCount() > 1);
        books.performItemClick(books.getChildAt(1), 1, 0);
        // The book fragment must be on top and must have created its view before its quote list
        // can be looked up.
        App.until(() -> App.top(home) instanceof FragmentBook && App.top(home).getView() != null);
        ListView list = App.top(home).getView().findViewById(R.id.lstMovieQuotes);
        // More than three rows means the first quotes are bound, so callers can read items 0 and
        // 1.
        App.until(() -> list.getCount() > 3);
        return list;
    }

    /** The row of adapter item i in a list with one header row, scrolled into view. */
    private static View row(ListView list, int i) {
        // Adapter item i sits at list position i + 1, behind the header. setSelection scrolls it
        // into view, and App.settle lets layout run before the child is read.
        list.setSelection(i + 1);
        App.settle();
        // Children are counted from the first visible position. For example, item 0 with nothing
        // scrolled is child 1, and item -1 gives position 0, the header row itself.
        return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
    }

    private static void tap(View row, int id) {
        App.click(row.findViewById(id));
    }

    private static void pick(int id) {
        // Acts on the popup menu that the last tap opened, as if the item with this id were
        // chosen, then settles so its effect is on screen.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        App.settle();
    }

    private static boolean heart(View row, int id) {
        ImageView view = row.findViewById(id);
        // Drawables loaded from the same resource share a constant state, so equality tells
        // whether the like image currently shows R.drawable.heart.
        return view.getDrawable().getConstantState().equals(view.getResources().getDrawable(R.drawable.heart).getConstantState());
    }

    private static Intent nextStarted() {
        // Takes the next recorded activity start off Robolectric's queue and returns null once
        // every start has been read.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void guestLikesAndUnlikesAQuoteOnTheBookPageByDevice() throws Exception {
        try {
            ListView list = hamlet(App.home());
            // The guest starts with the quote not liked at a count of 4. One tap makes it 5 with
            // the heart shown, and a second tap brings it back to 4.
            assertEquals(TO_BE, App.textOf(row(list, 0), R.id.list_item_quote));
            assertFalse(heart(row(list, 0), R.id.btnLike));
            tap(row(list, 0), R.id.btnLike);
            expect("5", () -> App.textOf(row(list, 0), R.id.imgLikeCount));
            assertTrue(heart(row(list, 0), R.id.btnLike));
            // A guest's like is stored against the device id with no user id.
            assertEquals("1", App.value("en", "SELECT COUNT(*) FROM likes WHERE ObjType=2 AND ObjID=1 AND DevID='dev-test' AND UserID IS NULL"));
            tap(row(list, 0), R.id.btnLike);
            expect("4", () -> App.textOf(row(list, 0), R.id.imgLikeCount));
            assertFalse(heart(row(list, 0), R.id.btnLike));
            assertEquals("0", App.value("en", "SELECT COUNT(*) FROM likes WHERE ObjType=2 AND ObjID=1 AND DevID='dev-test'"));
        } finally {
            // Removes any like the device left behind, so a failed assertion between the taps
            // cannot leave the count at 5 for later tests.
            App.sql("en", "DELETE FROM likes WHERE ObjType=2 AND ObjID=1 AND DevID='dev-test'");
        }
    }

    @Test
    public void signedInUserUnlikesAndLikesATrendingQuote() throws Exception {
        try {
            ListView list = App.ayse().findViewById(R.id.listViewFavoriteQuotes);
            App.until(() -> list.getCount() > 3);
            // The signed-in user already likes this quote, so the first tap is an unlike: 4
            // becomes 3 with the heart cleared, and the second tap brings it back to 4.
            assertEquals(TO_BE, App.textOf(row(list, 0), R.id.txtMainItemQuote));
            assertTrue(heart(row(list, 0), R.id.imgMainItemLike));
            tap(row(list, 0), R.id.imgMainItemLike);
            expect("3", () -> App.textOf(row(list, 0), R.id.txtMainItemLikeCount));
            assertFalse(heart(row(list, 0), R.id.imgMainItemLike));
            assertEquals("0", App.value("en", "SELECT COUNT(*) FROM likes WHERE ObjType=2 AND ObjID=1 AND UserID=1"));
            tap(row(list, 0), R.id.imgMainItemLike);
            expect("4", () -> App.textOf(row(list, 0), R.id.txtMainItemLikeCount));
            assertTrue(heart(row(list, 0), R.id.imgMainItemLike));
            assertEquals("1", App.value("en", "SELECT COUNT(*) FROM likes WHERE ObjType=2 AND ObjID=1 AND UserID=1"));
        } finally {
            App.sql("en", "DELETE FROM likes WHERE ObjType=2 AND ObjID=1 AND UserID=1");
            // Deleting and then re-inserting restores the seeded like, dated 50 minutes back,
            // whatever state the taps left.
            App.sql("en", "INSERT INTO likes(ObjType, ObjID, UserID, DevID, Created) VALUES(2, 1, 1, 'dev-ayse', DATEADD(MINUTE, -50, LOCALTIMESTAMP))");
        }
    }

    @Test
    public void likeCountOpensTheLikersAndALikerOpensTheirProfile() {
        ActivityHome home = App.home();
        // Tapping the like count on Hamlet's first quote opens the list of people who liked it.
        tap(row(hamlet(home), 0), R.id.imgLikeCount);
        assertTrue(App.top(home) instanceof FragmentLikers);
        ListView likers = home.findViewById(R.id.listViewLikers);
        // Three likers are named, and a last entry counts the one not listed, which matches the
        // count of 4 on the book page.
        expect("[ayse, mehmet, zeynep, and 1 more]", () -> App.texts(likers, new java.util.ArrayList<>()).toString());
        // The first liker's user area opens that user's profile.
        App.click(likers.getChildAt(0).findViewById(R.id.lytUser));
        assertTrue(App.top(home) instanceof FragmentUser);
    }

    @Test
    public void setAQuoteAsMyBioShowsItOnMyProfile() throws Exception {
        try {
            ActivityHome home = App.ayse();
            // Item 1 is Hamlet's second quote; the seeded bio is quote 1, so a change to quote 2
            // can be seen.
            View row = row(hamlet(home), 1);
            assertEquals("Brevity is the soul of wit.", App.textOf(row, R.id.list_item_quote));
            tap(row, R.id.btnBio);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Set this quote as your bio?", shadowOf(dialog).getMessage().toString());
            // Confirming sends the change. The toast and the stored BioQuoteID of 2 show that the
            // server took it.
            App.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            expect("Bio quote updated", ShadowToast::getTextOfLatestToast);
            assertEquals("2", App.value("en", "SELECT BioQuoteID FROM users WHERE ID=1"));
            // Section 4 is the profile, where the new bio quote must now appear.
            App.section(home, 4);
            expect(true, () -> App.texts(home).contains("Brevity is the soul of wit."));
        } finally {
            // Puts back the seeded bio, quote 1, even when an assertion failed.
            App.sql("en", "UPDATE users SET BioQuoteID=1 WHERE ID=1");
        }
    }

    @Test
    public void quoteBelongsToAnotherBookFeedbackIsStoredOnce() throws Exception {
        try {
            View row = row(hamlet(App.ayse()), 0);
            // The same feedback is sent twice. The first answer thanks the user, the second
            // reports it as already saved, and the database keeps a single row.
            for (String answer : new String[] {"Thanks for your feedback", "Already saved"}) {
                tap(row, R.id.img_quote_menu);
                // Menu item 1 sends the feedback that is stored in the belonging table.
                pick(1);
                expect(answer, ShadowToast::getTextOfLatestToast);
                // The menu button stays visible after each answer, which the second round of the
                // loop needs.
                assertEquals(View.VISIBLE, row.findViewById(R.id.img_quote_menu).getVisibility());
            }
            assertEquals("1", App.value("en", "SELECT COUNT(*) FROM belonging WHERE QuoteID=1 AND UserID=1 AND Type='1'"));
        } finally {
            App.sql("en", "DELETE FROM belonging WHERE QuoteID=1 AND UserID=1");
        }
    }

    @Test
    public void shareAQuoteAsText() {
        tap(row(hamlet(App.home()), 0), R.id.btnShare);
        // The text action shares plain text through a chooser titled "Share via".
        pick(R.id.action_text);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the quote, then " -", the book title and the app's hashtag.
        assertEquals(TO_BE + " -Hamlet #kitapsozleri", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareAQuoteAsImageDrawsItAndCancelKeepsTheSizes() {
        tap(row(hamlet(App.home()), 0), R.id.btnShare);
        pick(R.id.action_image);
        // Choosing the image action opens ActivityImageWithText, with the quote in its QUOTE
        // extra.
        ActivityImageWithText image = App.started(ActivityImageWithText.class);
        assertEquals(TO_BE, image.getIntent().getStringExtra("QUOTE"));
        // The properties bar shows once the picture is drawn, and the picture is then a bitmap.
        assertTrue(App.until(() -> image.findViewById(R.id.lyt_image_properties).getVisibility() == View.VISIBLE));
        assertTrue(((ImageView) image.findViewById(R.id.img_image_with_text)).getDrawable() instanceof BitmapDrawable);

        SeekBar quote = image.findViewById(R.id.sb_size_quote), book = image.findViewById(R.id.sb_size_book);
        App.click(image.findViewById(R.id.lyt_size));
        assertEquals(View.VISIBLE, image.findViewById(R.id.lyt_size_seek_bar).getVisibility());
        // The quote bar is moved to 15, then cancelled. Cancel must restore the earlier values:
        // progress 11 and 8, and text sizes 22 and 16, twice those values.
        quote.setProgress(15);
        App.click(image.findViewById(R.id.img_size_cancel));
        assertEquals(View.GONE, image.findViewById(R.id.lyt_size_seek_bar).getVisibility());
        assertEquals(11, quote.getProgress());
        assertEquals(8, book.getProgress());
        assertEquals(22f, image.textSizeQuote, 0f);
        assertEquals(16f, image.textSizeBook, 0f);

        // Issue 18: a tapped background arrives even when the garbage collector runs while it loads
        android.graphics.Bitmap shown = image.bmpSelected;
        ((android.view.ViewGroup) ((android.view.ViewGroup) image.findViewById(R.id.images_linear)).getChildAt(0)).getChildAt(0).performClick();
        // shown is read before the tap so that the wait can tell the new background from the old
        // one. The collection is forced right after the click, while the load is under way.
        System.gc();
        assertTrue(App.until(() -> image.bmpSelected != shown));

        App.click(image.findViewById(R.id.lyt_share));
        // Without the storage permission, sharing first asks for it. Robolectric answers no such
        // request, so the test grants the permission and delivers the result itself.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The folder is created before the grant is reported, because the grant is what makes the
        // activity save and share the picture.
        new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").mkdirs();
        image.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals("#kitapsozleri", send.getStringExtra(Intent.EXTRA_TEXT));
        // The stream points at a file with content, so the picture was actually written.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    /** Issue 18: with the like request down, a quote's like stays as it was and an error shows. */
    @Test
    public void aLikeThatFailsChangesNothingAndSaysSo() {
        // "set_like_fav" stays in the failing set for the whole test and is removed in finally, so
        // no other test sees the like request fail.
        backend.Backend.failing.add("set_like_fav");
        try {
            ActivityHome home = App.home();
            ListView trending = home.findViewById(R.id.listViewFavoriteQuotes);
            App.until(() -> trending.getCount() > 3);
            // Item -1 resolves to position 0, the trending list's header, which carries a quote
            // with its own like controls.
            View header = row(trending, -1);
            String count = App.textOf(header, R.id.txtMainItemLikeCount);
            tap(header, R.id.imgMainItemLike);
            expect("An error occurred", ShadowToast::getTextOfLatestToast);
            assertEquals(count, App.textOf(header, R.id.txtMainItemLikeCount));
            // A failed like must leave the count and the empty heart unchanged and keep the button
            // clickable, so the user can try again.
            assertFalse(heart(header, R.id.imgMainItemLike));
            assertTrue(header.findViewById(R.id.imgMainItemLike).isClickable());

            // Clearing the toasts makes the next expect wait for a new error instead of matching
            // the previous one.
            ShadowToast.reset();
            // txt_more opens the full quotes feed, where the same failure is checked on the first
            // row.
            tap(header, R.id.txt_more);
            ListView feed = home.findViewById(R.id.listview_quotes);
            App.until(() -> feed.getCount() > 3);
            count = App.textOf(feed.getChildAt(0), R.id.txtMainItemLikeCount);
            tap(feed.getChildAt(0), R.id.imgMainItemLike);
            expect("An error occurred", ShadowToast::getTextOfLatestToast);
            assertEquals(count, App.textOf(feed.getChildAt(0), R.id.txtMainItemLikeCount));
            assertFalse(heart(feed.getChildAt(0), R.id.imgMainItemLike));

            ShadowToast.reset();
            // The book page is the third place a like can fail; its count must stay at the seeded
            // 4.
            ListView list = hamlet(App.home());
            tap(row(list, 0), R.id.btnLike);
            expect("An error occurred", ShadowToast::getTextOfLatestToast);
            assertEquals("4", App.textOf(row(list, 0), R.id.imgLikeCount));
            assertFalse(heart(row(list, 0), R.id.btnLike));
        } finally {
            backend.Backend.failing.remove("set_like_fav");
        }
    }

    @Test
    public void bookCommentsOpenFromTheBookPage() {
        ActivityHome home = App.home();
        View header = hamlet(home).getChildAt(0);
        // Hamlet has three seeded comments, and the header's comment count shows them.
        expect("3", () -> App.textOf(header, R.id.txtCommentCount));
        tap(header, R.id.imgMovieComments);
        assertTrue(App.top(home) instanceof FragmentBookComments);
        expect(true, () -> App.texts(home).containsAll(Arrays.asList("the best tragedy ever written", "the yorick scene gives me chills",
                "read it twice this year", "reader")));
        // The comments screen is titled with the book's name.
        assertEquals("Hamlet Comments", home.getSupportActionBar().getTitle());
    }

    private static ListView comments(ActivityHome home) {
        // Opens Hamlet's comments from the book page's header, then waits until more than three
        // rows are bound.
        tap(hamlet(home).getChildAt(0), R.id.imgMovieComments);
        ListView list = home.findViewById(R.id.lstMovieComments);
        App.until(() -> list.getCount() > 3);
        return list;
    }

    private static void comment(ActivityHome home, String text) {
        App.click(home.findViewById(R.id.lyt_add_comment));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // App.editText finds the dialog's text field; the positive button submits whatever was
        // typed.
        App.editText(dialog.getWindow().getDecorView()).setText(text);
        App.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void addACommentPutsItOnTopAndAnEmptyOneIsRefused() throws Exception {
        try {
            ActivityHome home = App.ayse();
            ListView list = comments(home);
            // The comment is typed with surrounding spaces and mixed case. It shows at the top
            // trimmed as "What A Play", and it is stored trimmed and lower-cased.
            comment(home, "  What A Play  ");
            expect("What A Play", () -> App.textOf(list.getChildAt(0), R.id.txtComment));
            assertEquals("1", App.value("en", "SELECT COUNT(*) FROM comment WHERE BookID=1 AND UserID=1 AND Comment='what a play'"));
            int rows = list.getCount();
            // A blank comment must not be stored. The book keeps 4 comments, the three seeded plus
            // the new one, and the list keeps its row count.
            comment(home, "   ");
            App.settle();
            assertEquals("4", App.value("en", "SELECT COUNT(*) FROM comment WHERE BookID=1"));
            assertEquals(rows, list.getCount());
        } finally {
            // Removes every comment this test could have added, but keeps the seeded comment by
            // the same user.
            App.sql("en", "DELETE FROM comment WHERE BookID=1 AND UserID=1 AND Comment<>'the best tragedy ever written'");
        }
    }

    @Test
    public void deleteMyCommentAfterConfirming() throws Exception {
        // Inserted before the screen opens, this comment is the newest and so lands in row 0.
        App.sql("en", "INSERT INTO comment(BookID, DevID, UserID, Comment) VALUES(1, 'dev-ayse', 1, 'a note to delete')");
        try {
            ActivityHome home = App.ayse();
            ListView list = comments(home);
            View mine = list.getChildAt(0);
            assertEquals("a note to delete", App.textOf(mine, R.id.txtComment));
            assertEquals("the yorick scene gives me chills", App.textOf(list.getChildAt(2), R.id.txtComment));
            // The user's own row 0 has a delete button, while the seeded comment in row 2 has it
            // hidden.
            assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.btnDelete).getVisibility());
            tap(mine, R.id.btnDelete);
            // Delete waits for a confirmation; only the dialog's positive button sends it.
            App.click(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
            expect("Comment deleted", ShadowToast::getTextOfLatestToast);
            assertEquals("0", App.value("en", "SELECT COUNT(*) FROM comment WHERE Comment='a note to delete'"));
            // The deleted comment is gone from the database and from the screen.
            assertFalse(App.texts(home).contains("a note to delete"));
        } finally {
            App.sql("en", "DELETE FROM comment WHERE Comment='a note to delete'");
        }
    }

    /** Issue 18: a comment the server does not store says so; a delete still finishes after the user leaves the comments. */
    @Test
    public void aCommentThatFailsSaysSoAndADeleteFinishesAfterLeaving() throws Exception {
        App.sql("en", "INSERT INTO comment(BookID, DevID, UserID, Comment) VALUES(1, 'dev-ayse', 1, 'a note to delete')");
        try {
            ActivityHome home = App.ayse();
            ListView list = comments(home);
            // Row count before the failing send; a comment the server does not store must not add
            // a row.
            int rows = list.getCount();
            backend.Backend.failing.add("set_comment");
            try {
                // The inner finally takes the failing name out right after the send, so the delete
                // below reaches a working backend.
                comment(home, "a note that is lost");
            } finally {
                backend.Backend.failing.remove("set_comment");
            }
            expect("An error occurred", ShadowToast::getTextOfLatestToast);
            assertEquals(rows, list.getCount());
            assertFalse(App.texts(home).contains("a note that is lost"));

            tap(list.getChildAt(0), R.id.btnDelete);
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            home.onBackPressed();
            expect("Comment deleted", ShadowToast::getTextOfLatestToast);
            assertEquals("0", App.value("en", "SELECT COUNT(*) FROM comment WHERE Comment='a note to delete'"));
        } finally {
            App.sql("en", "DELETE FROM comment WHERE Comment='a note to delete'");
        }
    }

    @Test
    public void guestsMayNotSetABioGiveFeedbackOrCommentButMayDeleteTheirDevicesComment() throws Exception {
        // A comment with UserID 0, tied to this device's id 'dev-test', as a guest leaves it.
        App.sql("en", "INSERT INTO comment(BookID, DevID, UserID, Author, Comment) VALUES(1, 'dev-test', 0, 'misafir', 'a guest note')");
        try {
            ActivityHome home = App.home();
            ListView comments = comments(home);
            assertEquals("misafir", App.textOf(comments.getChildAt(0), R.id.txtAuthor));
            // The guest may delete the device's own comment in row 0, but not the one in row 1.
            assertEquals(View.VISIBLE, comments.getChildAt(0).findViewById(R.id.btnDelete).getVisibility());
            assertEquals(View.GONE, comments.getChildAt(1).findViewById(R.id.btnDelete).getVisibility());
            App.click(home.findViewById(R.id.lyt_add_comment));
            // A guest's tap on add comment gives a toast and opens no dialog.
            assertEquals("Sign in to comment", ShadowToast.getTextOfLatestToast());
            assertNull(ShadowDialog.getLatestDialog());
            // Goes back to the book page to check the quote actions that a guest is refused.
            home.onBackPressed();
            View row = row((ListView) home.findViewById(R.id.lstMovieQuotes), 0);
            // The set-as-bio button is hidden for guests.
            assertEquals(View.GONE, row.findViewById(R.id.btnBio).getVisibility());
            tap(row, R.id.img_quote_menu);
            pick(1);
            // The feedback item asks a guest to sign in and stores nothing.
            expect("Please sign in", ShadowToast::getTextOfLatestToast);
            assertEquals("0", App.value("en", "SELECT COUNT(*) FROM belonging WHERE QuoteID=1"));
        } finally {
            App.sql("en", "DELETE FROM comment WHERE DevID='dev-test'");
        }
    }

    @Test
    public void reviewPromptOnEveryTenthStartOffersTheStorePageWhenPlayCannotReview() {
        // As on a device without the Play Store: Play core's bind to its review service is refused.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        // The first launch, with the stored start count untouched, shows no review dialog.
        hamlet(App.home());
        assertNull(ShadowDialog.getLatestDialog());
        // A stored start_count of 9 makes the next launch the one that shows the prompt.
        RuntimeEnvironment.getApplication().getSharedPreferences("RegDetails", 0).edit().putInt("start_count", 9).commit();
        hamlet(App.home());
        expect(true, () -> ShadowDialog.getLatestDialog() != null);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(App.texts(dialog.getWindow().getDecorView(), new java.util.ArrayList<>()).contains("Would you like to rate the app?"));
        // Reads off every start recorded so far, so the next one read is the one the positive
        // button causes.
        while (nextStarted() != null)
            continue;
        App.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // As the in-app review service cannot be bound, the positive button opens the store page
        // for the app's package.
        assertEquals(Uri.parse("market://details?id=com.valtevik.kitapsozleri"), nextStarted().getData());
    }
}
