/*
 * Exercises the start screen's account fragment under Robolectric. Each test serves a variant of
 * FORUM, optionally stores credentials, starts MainActivity and reads the cards through their
 * header and row labels. Sign-in, sign-out, search and the rows' screens are checked through
 * intents, activity results, toasts and dialogs, while the colour tests render views into bitmaps.
 * texts and tap are public so that AppStart can drive the same cards.
 */
package com.wellaren.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.SearchView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ashenishanka.xda.unlock.R;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.data.forum.ForumModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ForumAccountFragmentTest extends ForumTestCase {
    /**
     * Defines one user, ann, with password pw and id 7, plus flags with sign-up and guest people
     * on, guest search off, and messages and conversations on. Tests derive their variants by
     * string replacement.
     */
    static final String FORUM = "{'config':{'signUpEnabled':'1','guestPeopleEnabled':'1','guestSearchEnabled':'0',"
            + "'messagesEnabled':'1','conversationsEnabled':'1'},"
            + "'users':[{'userId':'7','userName':'ann','password':'pw','avatarUrl':'URL/avatar.png'}]}";

    ForumModule forum() {
        // Module 1 is the first configured forum, and getForum returns the app's shared instance,
        // so edits such as hidePeople reach the screen.
        return app.forumManager.getForum(1);
    }

    void storeCredentials(String name, String password) {
        // The stored pair must match FORUM's user for the sign-in at start to succeed.
        app.credentialStore.setUserName(forum(), name);
        app.credentialStore.setPassword(forum(), password);
    }

    MainActivity start() throws Exception {
        // Each call builds a new MainActivity, so changes to the config or the stored credentials
        // take effect on the next start.
        return show(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    static ForumAccountFragment fragment(MainActivity activity) {
        // MainActivity places the fragment in android.R.id.content, so it is found by that id.
        return (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The header title and the row labels of a card. */
    public static List<String> texts(Activity activity, int cardId) {
        ViewGroup card = activity.findViewById(cardId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < card.getChildCount(); i++) {
            // Child 0 is the card header, read through its title; later children are rows, read
            // through their label. The list index therefore equals the child index.
            TextView text = card.getChildAt(i).findViewById(i == 0 ? R.id.card_header_title : R.id.row_label);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    public static void tap(Activity activity, int cardId, String label) {
        ViewGroup card = activity.findViewById(cardId);
        // Relies on that index match; a label missing from the card gives -1 and leaves no child
        // to click.
        card.getChildAt(texts(activity, cardId).indexOf(label)).performClick();
    }

    /** Taps the account row and checks that it opened the screen for result with the module id. */
    static ShadowActivity.IntentForResult openedForResult(MainActivity main, String label, int requestCode, Class<?> screen) {
        tap(main, R.id.card_account, label);
        // Pops the next start-for-result from the activity; the request code must be one that
        // MainActivity.onActivityResult checks, 3 or 7.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        // 1 is the id of the first configured forum, which MainActivity passes on.
        assertEquals(1L, request.intent.getLongExtra("ARG_MODULE_ID", 0));
        return request;
    }

    static int iconRes(Drawable drawable) {
        // Robolectric records which drawable resource a Drawable was created from.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** The colour in the middle of the picture that the image view shows once it has loaded. */
    static int shownColour(ImageView view) throws Exception {
        GenericDraweeHierarchy hierarchy = ((SimpleDraweeView) view).getHierarchy();
        // Polls up to 100 times with 50 ms pauses, about five seconds in all; if no image arrives,
        // whatever the hierarchy shows at that point is read.
        for (int i = 0; i < 100 && !hierarchy.hasImage(); i++) {
            Thread.sleep(50);
            settle();
        }
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // The bounds are set here because the top-level drawable is drawn outside any view.
        hierarchy.getTopLevelDrawable().setBounds(0, 0, 48, 48);
        hierarchy.getTopLevelDrawable().draw(new Canvas(bitmap));
        // The image fades in from its first drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        hierarchy.getTopLevelDrawable().draw(new Canvas(bitmap));
        // Returns the centre pixel of the 48×48 render, in ARGB.
        return bitmap.getPixel(24, 24);
    }

    @Test
    public void startShowsGuestCards() throws Exception {
        serve(FORUM);
        MainActivity activity = start();
        // A guest with sign-up on sees Sign In and Sign Up, and with guest people on, the forum
        // card lists People.
        assertEquals(List.of("Account", "Sign In", "Sign Up"), texts(activity, R.id.card_account));
        assertEquals(List.of("Forum", "People", "Statistics"), texts(activity, R.id.card_forum));
    }

    @Test
    public void peopleAndSignUpFollowTheRules() throws Exception {
        // The replaced text covers signUpEnabled's value and the guestPeopleEnabled pair, so both
        // flags become "0".
        serve(FORUM.replace("'1','guestPeopleEnabled':'1'", "'0','guestPeopleEnabled':'0'"));
        MainActivity activity = start();
        assertEquals(List.of("Account", "Sign In"), texts(activity, R.id.card_account));
        assertEquals(List.of("Forum", "Statistics"), texts(activity, R.id.card_forum));

        // Once signed in, People comes back even though guests can't see it; hidePeople then
        // removes it for everyone.
        storeCredentials("ann", "pw");
        assertEquals(List.of("Forum", "People", "Statistics"), texts(start(), R.id.card_forum));
        forum().hidePeople = true;
        assertEquals(List.of("Forum", "Statistics"), texts(start(), R.id.card_forum));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onlyExactDarkPicksTheDarkTheme() throws Exception {
        serve(FORUM);
        // The theme string is compared exactly: "DARK" gives white title and label text and a
        // 0xFFBDBDBD default avatar, while the lowercase "dark" below gives 0xFF212121 text.
        app.configManager.config.PrimaryBgColor = "DARK";
        MainActivity activity = start();
        TextView title = activity.findViewById(R.id.card_header_title);
        TextView label = activity.findViewById(R.id.row_label);
        ImageView avatar = activity.findViewById(R.id.card_header_ico);
        assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
        assertEquals(0xFFFFFFFF, label.getCurrentTextColor());
        assertEquals(0xFFBDBDBD, shownColour(avatar));

        app.configManager.config.PrimaryBgColor = "dark";
        activity = start();
        title = activity.findViewById(R.id.card_header_title);
        label = activity.findViewById(R.id.row_label);
        assertEquals(0xFF212121, title.getCurrentTextColor());
        assertEquals(0xFF212121, label.getCurrentTextColor());
    }

    @Test
    public void signInScreenSignsInAndRejectsWrongPassword() throws Exception {
        serve(FORUM);
        MainActivity main = start();
        // Sign In opens for result with request code 3 and module id 1.
        ShadowActivity.IntentForResult request = openedForResult(main, "Sign In", 3, ForumSignInActivity.class);

        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, request.intent).setup().get();
        ((EditText) signIn.findViewById(R.id.user_name)).setText("ann");
        ((EditText) signIn.findViewById(R.id.password)).setText("wrong");
        signIn.findViewById(R.id.sign_in).performClick();
        settle();
        // The toast carries the server's message, the screen stays open, and no credentials are
        // stored.
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
        assertNull(app.credentialStore.getUserName(forum()));

        ((EditText) signIn.findViewById(R.id.password)).setText("pw");
        signIn.findViewById(R.id.sign_in).performClick();
        settle();
        // The right password finishes the screen with RESULT_OK and stores both fields.
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("ann", app.credentialStore.getUserName(forum()));
        assertEquals("pw", app.credentialStore.getPassword(forum()));

        // Delivering RESULT_OK for the recorded request makes MainActivity refresh, so the header
        // becomes the user name and the signed-in rows appear.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(List.of("ann", "Messages", "Conversations", "Profile", "Sign Out"), texts(main, R.id.card_account));
    }

    @Test
    public void storedCredentialsSignInAtStart() throws Exception {
        // Stored credentials alone sign the user in at start, and with conversations set to "0",
        // that row drops out of the account card.
        serve(FORUM.replace("'conversationsEnabled':'1'", "'conversationsEnabled':'0'"));
        storeCredentials("ann", "pw");
        assertEquals(List.of("ann", "Messages", "Profile", "Sign Out"), texts(start(), R.id.card_account));
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        serve(FORUM);
        // Sign Up is a start-for-result with code 7; the signed-in rows below use plain starts.
        openedForResult(start(), "Sign Up", 7, ForumSignUpActivity.class);

        storeCredentials("ann", "pw");
        MainActivity main = start();
        Object[][] rows = {{R.id.card_account, "Messages", ForumMessageActivity.class},
                {R.id.card_account, "Conversations", ForumConversationActivity.class},
                {R.id.card_account, "Profile", ForumProfileActivity.class},
                {R.id.card_forum, "People", ForumPeopleActivity.class},
                {R.id.card_forum, "Statistics", ForumStatisticsActivity.class}};
        // Each tap must produce exactly one start, because getNextStartedActivity consumes it
        // before the next row is tapped.
        for (Object[] row : rows) {
            tap(main, (Integer) row[0], (String) row[1]);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) row[2]).getName(), intent.getComponent().getClassName());
            assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
        }
        tap(main, R.id.card_account, "Profile");
        Intent profile = shadowOf(app).getNextStartedActivity();
        // Profile also carries the loaded user's name and id, here ann and 7 from FORUM.
        assertEquals("ann", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals("7", profile.getStringExtra("ARG_USER_ID"));
    }

    @Test
    public void signOutAsksAndYesEndsTheSession() throws Exception {
        serve(FORUM);
        storeCredentials("ann", "pw");
        MainActivity main = start();
        tap(main, R.id.card_account, "Sign Out");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button only closes the dialog: the server still holds one session and the
        // header still shows ann.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertEquals(1, server.sessions.size());
        assertEquals("ann", texts(main, R.id.card_account).get(0));

        tap(main, R.id.card_account, "Sign Out");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Yes ends the server session, clears the cookie and both stored credentials, and returns
        // the card to the guest rows.
        assertEquals(0, server.sessions.size());
        assertNull(app.forumManager.sessionCookie);
        assertNull(app.credentialStore.getUserName(forum()));
        assertNull(app.credentialStore.getPassword(forum()));
        assertEquals(List.of("Account", "Sign In", "Sign Up"), texts(main, R.id.card_account));
    }

    @Test
    public void searchOpensWithQueryOnlyWhenAllowed() throws Exception {
        serve(FORUM);
        // With guest search off in FORUM, a guest gets no visible search item.
        assertFalse(fragment(start()).searchMenuItem.isVisible());

        storeCredentials("ann", "pw");
        MainActivity main = start();
        ForumAccountFragment fragment = fragment(main);
        assertTrue(fragment.searchMenuItem.isVisible());
        fragment.searchMenuItem.expandActionView();
        ((SearchView) fragment.searchMenuItem.getActionView()).setQuery("welcome", true);
        // Submitting the query, with true as the second argument, starts the search screen with
        // the module id and the query, then collapses the search view.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals("welcome", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertFalse(fragment.searchMenuItem.isActionViewExpanded());
    }

    @Test
    public void refreshAndResult111Reload() throws Exception {
        serve(FORUM);
        MainActivity main = start();
        // Credentials stored after start take effect only once the refresh menu item rebuilds the
        // screen.
        storeCredentials("ann", "pw");
        main.findViewById(R.id.menu_refresh).performClick();
        settle();
        assertEquals("ann", texts(main, R.id.card_account).get(0));

        forum().hidePeople = true;
        // Request code 111 reloads even with RESULT_CANCELED, and the hidePeople change shows only
        // after that reload.
        fragment(main).onActivityResult(111, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(List.of("Forum", "Statistics"), texts(main, R.id.card_forum));
    }

    @Test
    public void menuIconsFollowActionBarColour() throws Exception {
        // Guest search is switched on so that the guest screen also shows the search item.
        serve(FORUM.replace("'guestSearchEnabled':'0'", "'guestSearchEnabled':'1'"));
        MainActivity main = start();
        ActionMenuItemView refresh = main.findViewById(R.id.menu_refresh);
        // With the default action bar colour, both icons are the white variants.
        assertEquals(R.drawable.ic_refresh_white_24dp, iconRes(refresh.getItemData().getIcon()));
        assertEquals(R.drawable.ic_search_white_24dp, iconRes(fragment(main).searchMenuItem.getIcon()));

        // A white action bar switches both icons to their black variants.
        app.configManager.config.ActionBarBgColor = "#FFFFFF";
        main = start();
        refresh = main.findViewById(R.id.menu_refresh);
        assertEquals(R.drawable.ic_refresh_black_24dp, iconRes(refresh.getItemData().getIcon()));
        assertEquals(R.drawable.ic_search_black_24dp, iconRes(fragment(main).searchMenuItem.getIcon()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void headerShowsAvatarOrThemeDefault() throws Exception {
        serve(FORUM);
        ImageView avatar = start().findViewById(R.id.card_header_ico);
        // A guest sees the default header picture, whose centre pixel is 0xFF616161.
        assertEquals(0xFF616161, shownColour(avatar));

        // avatar.png is placed in the test folder before signing in, and the header then shows its
        // centre colour, 0xFFE65100.
        java.nio.file.Files.copy(java.nio.file.Paths.get("stubs/forumserver/avatar.png"), folder.getRoot().toPath().resolve("avatar.png"));
        storeCredentials("ann", "pw");
        avatar = start().findViewById(R.id.card_header_ico);
        assertEquals(0xFFE65100, shownColour(avatar));
    }
}
