/*
 * Drives the app under Robolectric for the tests: it starts ActivityHome from a launcher intent,
 * signs in through the Google sign-in result, switches sections and tabs, and reads what the
 * screens and dialogs show. Every step that can start background work ends in settle(), which
 * turns the main looper and waits for AsyncTask's pools, so each assertion sees a finished screen.
 * The backend's H2 store and the Firebase tree can be read or set directly, so a test can prepare
 * data and check what the app wrote. Static state that outlives a Robolectric test is reset when
 * open() sees a new Application.
 */
package com.valtevik.kitapsozleri;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.valtevik.kitapsozleri.Functions.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Runs the app as the device would: the backend stand-in on this machine, ActivityHome from the launcher, the looper and the app's threads. */
public final class App {
    static {
        // before Constants is loaded: it reads the server's address once
        backend.Backend.ensureStarted();
    }

    /** The backend stand-in's store for a language ("tr" or "en"), to set up or check what the app wrote. */
    public static java.sql.Connection db(String lang) throws java.sql.SQLException {
        java.util.Properties properties = new java.util.Properties();
        // The database name is the digits of the kitapsozleri.server property followed by the
        // language code, so it must match the name the backend opened. DATABASE_TO_UPPER=FALSE
        // keeps unquoted identifiers as written, and NON_KEYWORDS=YEAR lets YEAR be used as a
        // plain column name.
        return new org.h2.Driver().connect("jdbc:h2:mem:" + System.getProperty("kitapsozleri.server").replaceAll("\\D", "") + lang
                + ";DATABASE_TO_UPPER=FALSE;NON_KEYWORDS=YEAR", properties);
    }

    /** Runs a statement with these parameters on the backend's store for a language; the first column of each row it gives. */
    public static List<String> sql(String lang, String statement, Object... args) {
        List<String> out = new ArrayList<>();
        // Each call opens and closes its own connection, so nothing is held between calls.
        try (java.sql.Connection db = db(lang); java.sql.PreparedStatement st = db.prepareStatement(statement)) {
            // JDBC parameters are numbered from 1, so args[0] binds the first '?'.
            for (int i = 0; i < args.length; i++)
                st.setObject(i + 1, args[i]);
            // execute() is true only when the statement gives a result set, so an INSERT or DELETE
            // returns an empty list.
            if (st.execute())
                for (java.sql.ResultSet rs = st.getResultSet(); rs.next(); )
                    out.add(rs.getString(1));
        } catch (java.sql.SQLException e) {
            // Wrapped unchecked, so tests need not declare SQLException; the failing statement
            // ends the test.
            throw new RuntimeException(e);
        }
        return out;
    }

    /** The first column of the first row that a query of the backend's store for a language gives, or null. */
    public static String value(String lang, String query, Object... args) {
        List<String> rows = sql(lang, query, args);
        // Returns null for no rows and also when the first column of the first row is SQL NULL,
        // since getString gives null then.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** A value of the Firebase database stand-in's tree as a single-value listener reads it ("unread" if it never answered). */
    public static Object firebase(String path) {
        // A one-element array, because the anonymous listener can only write to an effectively
        // final variable. The "unread" marker tells an unanswered read apart from a path that
        // holds null.
        Object[] value = {"unread"};
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            // A cancelled read leaves "unread" in place.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The listener's answer is delivered through the looper, so it is only in value[0] after
        // settle().
        settle();
        return value[0];
    }

    /** Sets (or with null removes) a value of the Firebase database stand-in's tree. */
    public static void firebase(String path, Object value) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        // settle() lets the write reach the tree before the caller reads it back.
        settle();
    }

    /** Starts ActivityHome signed out, as a new user opens the app. */
    public static ActivityHome home() {
        // Signing out first means no session from an earlier test carries over.
        FirebaseAuth.getInstance().signOut();
        return open(null);
    }

    /**
     * The Application of the last test that called open(); Robolectric gives each test a new one,
     * so a change marks a new test.
     */
    private static android.app.Application process;

    /** Starts ActivityHome from the launcher with these extras, keeping the session. */
    public static ActivityHome open(Intent extras) {
        // Runs once per test, before its first activity is built.
        if (process != RuntimeEnvironment.getApplication()) {
            // a new test is a new process: no screens of earlier tests, the night mode not yet set, no screen open
            process = RuntimeEnvironment.getApplication();
            try {
                // AppCompatDelegate keeps its delegates in a static collection that survives
                // between tests in the same class loader; clearing it drops references to earlier
                // tests' activities.
                java.lang.reflect.Field screens = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
                screens.setAccessible(true);
                ((java.util.Collection<?>) screens.get(null)).clear();
                java.lang.reflect.Field nightMode = AppCompatDelegate.class.getDeclaredField("sDefaultNightMode");
                nightMode.setAccessible(true);
                // Resets the static default night mode that an earlier test may have changed.
                nightMode.setInt(null, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            // These static flags would otherwise still report screens open from an earlier test.
            Constants.isActivityChatOpen = false;
            Constants.isActivityHomeOpen = false;
        }
        // Gives the device the same ANDROID_ID on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-test");
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), ActivityHome.class);
        if (extras != null)
            intent.putExtras(extras);
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // launch from the launcher would.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class, intent).setup().get();
        settle();
        return home;
    }

    /** Signs in with Google from the profile section once its header shows, as a user does; the app restarts ActivityHome signed in. */
    public static ActivityHome signIn(ActivityHome home, String account, String email, String name) {
        // Index 4 of the bottom bar is the profile section.
        section(home, 4);
        // The profile header is built after loading, so the button may not exist right after the
        // section opens.
        assertTrue(until(() -> home.findViewById(R.id.button_google_sign_in) != null));
        home.findViewById(R.id.button_google_sign_in).performClick();
        // The click starts an activity for result; the test answers it with these extras instead
        // of running a sign-in screen.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra("account_id", account).putExtra("email", email).putExtra("display_name", name);
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, result);
        // After the result the current ActivityHome finishes; the new signed-in one is picked up
        // from the started-activity queue.
        assertTrue(until(home::isFinishing));
        return started(ActivityHome.class);
    }

    /** Starts the app as a new user and signs in as the seed user ayse. */
    public static ActivityHome ayse() {
        return signIn(home(), "fb-ayse", "ayse@example.com", "ayse");
    }

    /** Opens a section of the home screen's bottom bar: 0 timeline, 1 trending, 2 search, 3 authors, 4 profile. */
    public static void section(FragmentActivity home, int index) {
        // The index selects the n-th menu item and its id is handed to the bar, so it fires the
        // same listener a tap would.
        BottomNavigationView navigation = home.findViewById(R.id.navigation);
        navigation.setSelectedItemId(navigation.getMenu().getItem(index).getItemId());
        settle();
    }

    /** Runs the main looper until the app's background tasks have answered and nothing is left to run for a while. */
    public static void settle() {
        // AsyncTask's pool runs on real threads, so its work only moves on while this thread
        // sleeps.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // At most 400 rounds, and it stops after 5 quiet rounds in a row; if everything is idle
        // from the start, it returns after 5 rounds, 250 ms of looper time.
        for (int i = 0, quiet = 0; i < 400 && quiet < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // An empty pool is not enough: the serial executor holds its waiting tasks in its own
            // queue and only hands one to the pool at a time.
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && serialTask() == null
                    && shadowOf(Looper.getMainLooper()).isIdle();
            // Any activity resets the count, so a task that posts back to the looper keeps the
            // loop going.
            quiet = idle ? quiet + 1 : 0;
            // Idle rounds sleep less, since they only confirm that nothing new has appeared.
            sleep(idle ? 10 : 20);
        }
    }

    /** The task AsyncTask's serial executor has handed to its pool and not yet finished. */
    private static Object serialTask() {
        try {
            // mActive is the private field of AsyncTask's serial executor that holds the task it
            // has passed on; it is null between tasks.
            java.lang.reflect.Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            return active.get(AsyncTask.SERIAL_EXECUTOR);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tries up to 100 times, each try a settle() and a 50 ms sleep. It returns false instead of
     * throwing, so the caller's assertTrue gives the failure.
     */
    public static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            settle();
            if (condition.getAsBoolean())
                return true;
            sleep(50);
        }
        return false;
    }

    /** The next activity of this type that the app starts, created as Android would create it. */
    public static <T extends Activity> T started(Class<T> type) {
        // A one-element array, so the lambda can hand the matching intent out.
        Intent[] next = new Intent[1];
        boolean found = until(() -> {
            // Drains the queue of started activities: intents for other classes are consumed and
            // dropped until one for this type turns up.
            while ((next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (next[0].getComponent() != null && next[0].getComponent().getClassName().equals(type.getName()))
                    return true;
            return false;
        });
        if (!found)
            throw new AssertionError("not started: " + type.getSimpleName());
        // The new activity is built from the intent the app sent, so it sees the same extras.
        T activity = Robolectric.buildActivity(type, next[0]).setup().get();
        settle();
        return activity;
    }

    /** The fragment on top of the home screen's container. */
    public static Fragment top(FragmentActivity activity) {
        // findFragmentById gives the fragment most recently added to the container, which is the
        // one shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** A page of a ViewPager on the fragment on top of the home screen's container. */
    public static Fragment page(FragmentActivity activity, int pager, int position) {
        // The tag follows the "android:switcher:<pager id>:<position>" pattern that
        // FragmentPagerAdapter gives its pages; it is null for a page not yet created.
        return top(activity).getChildFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + position);
    }

    /** Opens the settings from the profile section's menu. */
    public static void settings(ActivityHome home) {
        section(home, 4);
        // clickMenuItem runs the activity's options-item handling, as a tap on the toolbar menu
        // would.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        settle();
    }

    /** Visible texts of the activity's window and of a dialog it shows. */
    public static List<String> texts(Activity activity) {
        // Collects from the decor view, so the action bar title is included along with the
        // content.
        List<String> out = texts(activity.getWindow().getDecorView(), new ArrayList<>());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, and only while it still shows.
        if (dialog != null && dialog.isShowing())
            texts(dialog.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Walks depth-first and adds to out, which it also returns, so callers can collect several
     * trees into one list.
     */
    public static List<String> texts(View view, List<String> out) {
        // An INVISIBLE or GONE view hides its whole subtree, even children whose own visibility is
        // VISIBLE.
        if (view.getVisibility() != View.VISIBLE)
            return out;
        // An EditText is a TextView, so typed text is collected too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** The first visible view showing exactly this text. */
    public static TextView text(View root, String text) {
        // Searches depth-first and skips hidden subtrees; it returns null when no visible view
        // matches exactly.
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The text of the view with this id under root. */
    public static String textOf(View root, int id) {
        // Throws if no view with this id is under root; it finds the first match, which in a list
        // with a header is the header's view.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The child of the list that shows this text. */
    public static View row(ViewGroup list, String text) {
        // Only rows that are laid out are children, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), text) != null)
                return list.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    /** The first EditText in the view's tree. */
    public static EditText editText(View view) {
        // Depth-first; returns null when the tree holds no EditText.
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Click, then settle(), so the work the click starts is done before the next step.
     */
    public static void click(View view) {
        view.performClick();
        settle();
    }

    /** The user scrolls the list to its last row and it comes to rest. */
    public static void scrollToEnd(ListView list) {
        // Scrolls one list height at a time while the last row is not yet visible, at most 10
        // times.
        for (int i = 0; i < 10 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight());
            settle();
        }
        // scrollListBy never reports a state change to the list's scroll listener, so the listener
        // is told directly that scrolling has stopped, as after a finger lifts. The list must have
        // a scroll listener set.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
    }

    /**
     * Wraps the interruption unchecked, so callers need not declare it.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
