/*
 * Runs the app through one pass: start MainActivity, optionally sign in and hand the result back,
 * print both cards' labels, optionally open a row's screen, then render that screen's window to
 * PNG. It borrows tap and texts from ForumAccountFragmentTest, so labels map to card children the
 * same way. It takes server, app, show and settle from its base case.
 */
package com.wellaren;

import static com.wellaren.statistics.ForumAccountFragmentTest.tap;
import static com.wellaren.statistics.ForumAccountFragmentTest.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ashenishanka.xda.unlock.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.statistics.ForumTestCase;
import com.wellaren.statistics.StatisticsFragmentTest;

import forumserver.ForumServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;

/**
 * Starts the app as its users run it: MainActivity under Robolectric, against the stand-in forum
 * server serving stubs/forumserver/forum.json at the URL that config.json names. Prints what the
 * screen shows and saves a screenshot of the last screen to target/start.png. Not a test.
 * -Dsignin=name:password signs in through the sign-in screen; -Dopen=LABEL taps that row.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ForumTestCase {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The server gets its forum data from the JSON file and the first forum's configured url,
        // so the app's calls reach it unchanged.
        server = new ForumServer(new File("stubs/forumserver/forum.json"), new URL(app.configManager.config.forums.get(0).url));
        // visible() attaches the window, so the decor view gets a real size for the screenshot.
        MainActivity main = show(Robolectric.buildActivity(MainActivity.class).setup().visible().get());
        String signIn = System.getProperty("signin");
        if (signIn != null) {
            tap(main, R.id.card_account, "Sign In");
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            // Built from the recorded intent so that it receives ARG_MODULE_ID. The property is
            // split at its first colon only, so "ann:p:w" signs in ann with the password p:w; the
            // value must contain a colon.
            ForumSignInActivity screen = Robolectric.buildActivity(ForumSignInActivity.class, request.intent).setup().get();
            ((EditText) screen.findViewById(R.id.user_name)).setText(signIn.split(":", 2)[0]);
            ((EditText) screen.findViewById(R.id.password)).setText(signIn.split(":", 2)[1]);
            screen.findViewById(R.id.sign_in).performClick();
            settle();
            // A finishing screen means the sign-in succeeded; otherwise the latest toast holds the
            // reason.
            System.out.println(screen.isFinishing() ? "Signed in." : "Sign-in screen says: " + ShadowToast.getTextOfLatestToast());
            // Passes on whatever result code the screen set; MainActivity rebuilds only for
            // RESULT_OK.
            shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), null);
            settle();
        }
        System.out.println(texts(main, R.id.card_account) + "\n" + texts(main, R.id.card_forum));
        Activity activity = main;
        String open = System.getProperty("open");
        if (open != null) {
            // The label is looked for on the account card first, then on the forum card.
            tap(main, texts(main, R.id.card_account).contains(open) ? R.id.card_account : R.id.card_forum, open);
            // Takes the next started intent from the application's record if one is waiting,
            // otherwise from the activity's record.
            Intent intent = shadowOf(app).peekNextStartedActivity() != null ? shadowOf(app).getNextStartedActivity() : shadowOf(main).getNextStartedActivity();
            System.out.println("Opened " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
            // The screen's class is loaded by the name in the intent and built with that intent,
            // so it gets the same extras.
            activity = show(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().visible().get());
            if (activity instanceof ForumStatisticsActivity) {
                // The statistics screen shows either its empty view, which is printed with the
                // latest toast, or its rows.
                boolean empty = activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE;
                System.out.println(empty ? ((TextView) activity.findViewById(R.id.empty)).getText() + " " + ShadowToast.getTextOfLatestToast()
                        : StatisticsFragmentTest.rows((ForumStatisticsActivity) activity));
            }
        }
        // Pauses and settles before drawing, so pending work on the main looper can run first.
        Thread.sleep(500);
        settle();
        View screen = activity.getWindow().getDecorView();
        // ARGB_8888 at the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Images fade in from their first drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This second draw captures the images after they have faded in.
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
