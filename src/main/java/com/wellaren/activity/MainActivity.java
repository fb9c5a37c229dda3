/*
 * Hosts the account fragment for the first forum in the configured list, passing its id as
 * ARG_MODULE_ID, and rebuilds that fragment whenever a sign-in or sign-up screen returns
 * RESULT_OK.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.statistics.ForumAccountFragment;

/**
 * The start screen: the account screen of the first configured forum.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // fragment itself and adding one here would stack a second.
        if (savedInstanceState == null) {
            refresh();
        }
    }

    /**
     * Rebuilds the account screen from the current state.
     */
    public void refresh() {
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        Bundle args = new Bundle();
        // Needs at least one configured forum, since an empty list throws here.
        args.putLong("ARG_MODULE_ID", appContext.configManager.config.forums.get(0).id);
        ForumAccountFragment fragment = new ForumAccountFragment();
        fragment.setArguments(args);
        // replace drops any fragment already in android.R.id.content, so repeated refreshes leave
        // a single account screen.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign in (3) and sign up (7) change the account, so the screen is built anew.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            refresh();
        }
    }
}
