/*
 * Drives the home screen end to end through the shared App helpers against the test server's data.
 * Each test reads its result from the fragment on top of the home activity or from the next
 * activity the application starts. The update test changes the server's app row and sets it back
 * at its end.
 */
package com.valtevik.kitapsozleri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import com.valtevik.kitapsozleri.Fragments.FragmentAuthors;
import com.valtevik.kitapsozleri.Fragments.FragmentChats;
import com.valtevik.kitapsozleri.Fragments.FragmentProfile;
import com.valtevik.kitapsozleri.Fragments.FragmentSearchNew;
import com.valtevik.kitapsozleri.Fragments.FragmentTimelinePager;
import com.valtevik.kitapsozleri.Fragments.FragmentTrending;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void startShowsTrendingQuotesFromTheServerAndEachSectionOpens() {
        ActivityHome home = App.home();
        // A plain start lands on trending, and the server's trending data is already on screen, so
        // "Hamlet" is among the visible texts. The text list doubles as the failure message.
        assertTrue(App.top(home) instanceof FragmentTrending);
        assertTrue(App.texts(home).toString(), App.texts(home).contains("Hamlet"));
        // Entry i is the fragment expected after App.section(home, i), so this order must follow
        // the home screen's section order.
        Class<?>[] sections = {FragmentTimelinePager.class, FragmentTrending.class, FragmentSearchNew.class, FragmentAuthors.class, FragmentProfile.class};
        for (int i = 0; i < sections.length; i++) {
            App.section(home, i);
            assertEquals(sections[i], App.top(home).getClass());
        }
    }

    @Test
    public void directToChatOpensTheChatList() {
        // App.ayse() runs before the intent is opened; its returned activity is not used here.
        App.ayse();
        Bundle extras = new Bundle();
        extras.putString("DIRECT_TO", "CHAT");
        extras.putString("checkUpdate", "false");
        assertTrue(App.top(App.open(new android.content.Intent().putExtras(extras))) instanceof FragmentChats);
    }

    @Test
    public void newerVersionOnTheServerOpensTheUpdatePromptUnlessSkipped() throws Exception {
        // Version 101 is above the 100 restored on the last line, so the start offers an update
        // and shows the Changes text.
        App.sql("en", "UPDATE app SET Version = ?, Changes = ?", "101", "Faster search");
        App.home();
        ActivityUpdate update = App.started(ActivityUpdate.class);
        assertEquals("Faster search", ((TextView) update.findViewById(R.id.textview_changes)).getText().toString());

        android.content.Intent skip = new android.content.Intent().putExtra("checkUpdate", "false");
        App.open(skip);
        // With checkUpdate "false" the start launches nothing, so no further activity start is
        // recorded.
        assertEquals(null, org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
        App.sql("en", "UPDATE app SET Version = ?, Changes = ?", "100", "Faster search");
    }
}
