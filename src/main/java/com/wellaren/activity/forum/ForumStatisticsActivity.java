/*
 * Titles the screen and hands its whole set of intent extras, ARG_MODULE_ID included, to a
 * StatisticsFragment as its arguments.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ashenishanka.xda.unlock.R;
import com.wellaren.statistics.StatisticsFragment;

/**
 * Shows the statistics of the forum module given as ARG_MODULE_ID.
 */
public class ForumStatisticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.statistics);
        // Skipped on recreation because the fragment manager restores the fragment together with
        // its arguments.
        if (savedInstanceState == null) {
            StatisticsFragment fragment = new StatisticsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
