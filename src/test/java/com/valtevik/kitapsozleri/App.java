package com.valtevik.kitapsozleri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.valtevik.kitapsozleri.Functions.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
        return new org.h2.Driver().connect("jdbc:h2:mem:" + System.getProperty("kitapsozleri.server").replaceAll("\\D", "") + lang
                + ";DATABASE_TO_UPPER=FALSE;NON_KEYWORDS=YEAR", properties);
    }

    /** Starts ActivityHome signed out, as a new user opens the app. */
    public static ActivityHome home() {
        FirebaseAuth.getInstance().signOut();
        return open(null);
    }

    private static android.app.Application process;

    /** Starts ActivityHome from the launcher with these extras, keeping the session. */
    public static ActivityHome open(Intent extras) {
        if (process != RuntimeEnvironment.getApplication()) {
            // a new test is a new process: no screens of earlier tests, the night mode not yet set, no screen open
            process = RuntimeEnvironment.getApplication();
            try {
                java.lang.reflect.Field screens = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
                screens.setAccessible(true);
                ((java.util.Collection<?>) screens.get(null)).clear();
                java.lang.reflect.Field nightMode = AppCompatDelegate.class.getDeclaredField("sDefaultNightMode");
                nightMode.setAccessible(true);
                nightMode.setInt(null, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            Constants.isActivityChatOpen = false;
            Constants.isActivityHomeOpen = false;
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-test");
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), ActivityHome.class);
        if (extras != null)
            intent.putExtras(extras);
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class, intent).setup().get();
        settle();
        return home;
    }

    /** Signs in with Google from the profile section, as a user does; the app restarts ActivityHome signed in. */
    public static ActivityHome signIn(ActivityHome home, String account, String email, String name) {
        section(home, 4);
        home.findViewById(R.id.button_google_sign_in).performClick();
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra("account_id", account).putExtra("email", email).putExtra("display_name", name);
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, result);
        settle();
        return started(ActivityHome.class);
    }

    /** Opens a section of the home screen's bottom bar: 0 timeline, 1 trending, 2 search, 3 authors, 4 profile. */
    public static void section(FragmentActivity home, int index) {
        BottomNavigationView navigation = home.findViewById(R.id.navigation);
        navigation.setSelectedItemId(navigation.getMenu().getItem(index).getItemId());
        settle();
    }

    /** Runs the main looper until the app's background tasks have answered and nothing is left to run for a while. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0, quiet = 0; i < 400 && quiet < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && serialTask() == null
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            sleep(idle ? 10 : 20);
        }
    }

    /** The task AsyncTask's serial executor has handed to its pool and not yet finished. */
    private static Object serialTask() {
        try {
            java.lang.reflect.Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            return active.get(AsyncTask.SERIAL_EXECUTOR);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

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
        Intent[] next = new Intent[1];
        boolean found = until(() -> {
            while ((next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (next[0].getComponent() != null && next[0].getComponent().getClassName().equals(type.getName()))
                    return true;
            return false;
        });
        if (!found)
            throw new AssertionError("not started: " + type.getSimpleName());
        T activity = Robolectric.buildActivity(type, next[0]).setup().get();
        settle();
        return activity;
    }

    /** The fragment on top of the home screen's container. */
    public static Fragment top(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Visible texts of the activity's window and of a dialog it shows. */
    public static List<String> texts(Activity activity) {
        List<String> out = texts(activity.getWindow().getDecorView(), new ArrayList<>());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            texts(dialog.getWindow().getDecorView(), out);
        return out;
    }

    public static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** The first visible view showing exactly this text. */
    public static TextView text(View root, String text) {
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

    public static void click(View view) {
        view.performClick();
        settle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
