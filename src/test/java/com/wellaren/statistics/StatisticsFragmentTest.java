/*
 * Tests the forum statistics screen: each test writes forum data, opens ForumStatisticsActivity
 * for module 1 and reads the statistics card's rows as "label=value" strings. FORUM holds two
 * users and three posts in two threads, all by user 1, with GUESTS replaced by a guest count. The
 * tests cover the order and digit grouping of the figures, cutting of long values with a tap
 * showing them whole, the empty view on each kind of failure, and reloading by refresh and by
 * result code 111.
 */
package com.wellaren.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ashenishanka.xda.unlock.R;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class StatisticsFragmentTest extends ForumTestCase {
    /**
     * Threads=2, Posts=3 (2+1), Members=2 and Active members=1, as only user 1 wrote. Online adds
     * the server's signed-in users to the guest count.
     */
    static final String FORUM = "{'users':[{'userId':'1','userName':'ann','password':'pw'},{'userId':'2','userName':'bob','password':'pw'}],"
            + "'threads':[{'posts':[{'userId':'1'},{'userId':'1'}]},{'posts':[{'userId':'1'}]}],'guests':GUESTS}";

    /**
     * Builds a new activity on each call and returns it shown and settled, so data loaded in the
     * background is already on screen.
     */
    ForumStatisticsActivity start() throws Exception {
        Intent intent = new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", 1L);
        return show(Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get());
    }

    /** "label=value" of each row shown. */
    public static List<String> rows(ForumStatisticsActivity activity) {
        ViewGroup card = activity.findViewById(R.id.card_statistics_stats);
        List<String> rows = new ArrayList<>();
        // Starts at 1 to skip child 0, the card header. Every row needs a row_label and a
        // row_value view, or this throws.
        for (int i = 1; i < card.getChildCount(); i++) {
            View row = card.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.row_label)).getText() + "=" + ((TextView) row.findViewById(R.id.row_value)).getText());
        }
        return rows;
    }

    static int visibility(ForumStatisticsActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void showsEachFigureInOrderWithGroupedDigits() throws Exception {
        // With nobody signed in, Online is 0 + 1234, so it equals Guests online.
        serve(FORUM.replace("GUESTS", "1234"));
        ForumStatisticsActivity activity = start();
        assertEquals("Statistics", activity.getTitle().toString());
        assertEquals(List.of("Threads=2", "Posts=3", "Members=2", "Active members=1", "Online=1,234", "Guests online=1,234"), rows(activity));
        assertEquals(View.GONE, visibility(activity, R.id.empty));

        // The server reads the file anew on each call, so a new start sees this data. Without
        // users or guests only Threads and Posts come back, and the empty posts list gives
        // Posts=0.
        write("{'threads':[{'posts':[]}]}");
        activity = start();
        assertEquals(List.of("Threads=1", "Posts=0"), rows(activity));
    }

    @Test
    public void longValueIsCutAndTapShowsItWhole() throws Exception {
        // Only guests is given, so only the two online rows appear. The grouped value has 25
        // characters, and the row keeps its first 19 followed by "...".
        serve("{'guests':1234567890123456789}");
        // Child 2 of the card is the Guests online row, after the header and the Online row; the
        // tap shows the whole grouped value in a toast.
        ForumStatisticsActivity activity = start();
        assertEquals(List.of("Online=1,234,567,890,123,4...", "Guests online=1,234,567,890,123,4..."), rows(activity));
        ((ViewGroup) activity.findViewById(R.id.card_statistics_stats)).getChildAt(2).performClick();
        assertEquals("1,234,567,890,123,456,789", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failuresShowTheEmptyView() throws Exception {
        // The server answers {} with success and no figures; the screen then shows the empty view
        // with no toast.
        serve("{}");
        ForumStatisticsActivity activity = start();
        assertEquals(View.VISIBLE, visibility(activity, R.id.empty));
        assertEquals(View.GONE, visibility(activity, R.id.card_statistics_stats));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Under "old/" the call becomes "old/statistics", which the server rejects with success
        // false and a message that the screen toasts.
        app.configManager.config.forums.get(0).url = server.url() + "old/";
        activity = start();
        assertEquals(View.VISIBLE, visibility(activity, R.id.empty));
        assertEquals("Unknown call: GET old/statistics", ShadowToast.getTextOfLatestToast());

        // Clears the previous toast so the check below sees only what the next start shows.
        ShadowToast.reset();
        // With the server stopped the request fails without a server message, and no toast is
        // shown.
        server.stop();
        activity = start();
        assertEquals(View.VISIBLE, visibility(activity, R.id.empty));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshAndResult111Reload() throws Exception {
        serve(FORUM.replace("GUESTS", "3"));
        ForumStatisticsActivity activity = start();
        ActionMenuItemView refresh = activity.findViewById(R.id.menu_refresh);
        // The white refresh icon goes with the default action bar color.
        assertEquals(R.drawable.ic_refresh_white_24dp, ForumAccountFragmentTest.iconRes(refresh.getItemData().getIcon()));

        // With bob signed in, the refreshed count is 4: one signed-in user plus 3 guests.
        app.forumManager.signIn("bob", "pw");
        refresh.performClick();
        // The refresh loads in the background; settle waits for it and its result.
        settle();
        assertEquals("Online=4", rows(activity).get(4));

        write(FORUM.replace("GUESTS", "5"));
        // The fragment sits in android.R.id.content; result code 111 makes it reload, giving 1
        // signed-in user plus the new 5 guests, 6.
        activity.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, 0, null);
        settle();
        assertEquals("Online=6", rows(activity).get(4));

        // A white action bar gets the black icon; the screen is started again because the icon is
        // chosen when its menu is built.
        app.configManager.config.ActionBarBgColor = "#FFFFFF";
        refresh = start().findViewById(R.id.menu_refresh);
        assertEquals(R.drawable.ic_refresh_black_24dp, ForumAccountFragmentTest.iconRes(refresh.getItemData().getIcon()));
    }
}
