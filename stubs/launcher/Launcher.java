// Stands in for the device: its launcher starts ActivityHome, and its screen is saved and read out.
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valtevik.kitapsozleri.ActivityHome;
import com.valtevik.kitapsozleri.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        backend.Backend.ensureStarted();
        // A device gives each install its own ANDROID_ID, but here every run gets the same fixed
        // one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ActivityHome.class);
        Activity activity = settle(Robolectric.buildActivity(ActivityHome.class, intent).setup().get());
        String section = System.getProperty("section");
        if (section != null && activity instanceof ActivityHome) {
            BottomNavigationView navigation = activity.findViewById(R.id.navigation);
            navigation.setSelectedItemId(navigation.getMenu().getItem(Integer.parseInt(section)).getItemId());
            activity = settle(activity);
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (screenshot: target/home.png)");
        texts(decor, new ArrayList<>()).forEach(System.out::println);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            texts(dialog.getWindow().getDecorView(), new ArrayList<>()).forEach(text -> System.out.println("dialog: " + text));
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Runs the main looper while the app's threads talk to the backend; opens what the app starts, as Android would. */
    private static Activity settle(Activity activity) throws Exception {
        List<String> last = null;
        // A device keeps running, but here the app gets at most 40 rounds of 100 ms looper time
        // plus a 150 ms pause, ending early after five rounds in a row with the same screen text.
        for (int i = 0, stable = 0; i < 40 && stable < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only explicit intents for the app's own package open, and the new activity simply
            // replaces the old one; Android would also open other apps and keep a back stack.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                stable = 0;
                continue;
            }
            Thread.sleep(150);
            List<String> now = texts(activity.getWindow().getDecorView(), new ArrayList<>());
            stable = now.equals(last) ? stable + 1 : 0;
            last = now;
        }
        return activity;
    }

    private static List<String> texts(View view, List<String> out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
