/*
 * Sends the typed name and password through a BackgroundTask. Off the main thread, ForumManager
 * signs in and then loads the user. Back on the main thread, the loaded user decides between
 * storing the credentials and closing, or staying open with a toast.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ashenishanka.xda.unlock.R;
import com.wellaren.api.forum.ApiResult;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumModule;
import com.wellaren.thread.BackgroundTask;
import com.wellaren.util.ExceptionLogger;

/**
 * Signs in to the forum module given as ARG_MODULE_ID. On success the name and password are kept
 * and the screen answers RESULT_OK.
 */
public class ForumSignInActivity extends AppCompatActivity {
    private ApplicationContext appContext;
    private ForumModule forum;
    private EditText userName;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_in);
        setContentView(R.layout.forum_sign_in);
        appContext = (ApplicationContext) getApplicationContext();
        // getForum also makes this module the one that ForumManager.signIn talks to, so it must
        // run before any sign-in; an unknown id leaves forum null.
        forum = appContext.forumManager.getForum(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        userName = (EditText) findViewById(R.id.user_name);
        password = (EditText) findViewById(R.id.password);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read at click time, and each click starts a new task; the tasks run
                // one after another.
                new SignInTask(userName.getText().toString(), password.getText().toString()).execute();
            }
        });
    }

    private final class SignInTask extends BackgroundTask {
        private final String name;
        private final String secret;

        SignInTask(String name, String secret) {
            this.name = name;
            this.secret = secret;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground() {
            try {
                ApiResult<String> result = appContext.forumManager.signIn(name, secret);
                // The user is loaded whatever signIn answered, and a user loaded here is what
                // onPostExecute treats as success.
                appContext.forumManager.loadUser(forum.id);
                return result.message;
            } catch (Exception ex) {
                ExceptionLogger.log(ex);
                // Any failure, network or parsing, is logged and gives null, so the toast falls
                // back to the sign_in_failed string.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object message) {
            // Success is judged by the forum's loaded user, not by ApiResult.success, and the
            // credentials are stored only in this branch.
            if (forum != null && forum.isSignedIn()) {
                appContext.credentialStore.setUserName(forum, name);
                appContext.credentialStore.setPassword(forum, secret);
                setResult(RESULT_OK);
                finish();
            } else {
                // Shows the server's message, such as the text for a wrong password, or the
                // generic string when the call failed.
                Toast.makeText(ForumSignInActivity.this, message != null ? (String) message : getString(R.string.sign_in_failed), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
