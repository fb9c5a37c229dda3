/*
 * Shows an otherwise empty screen titled with the conversations string; it sets no layout and
 * reads no intent extras.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ashenishanka.xda.unlock.R;

public class ForumConversationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.conversations);
    }
}
