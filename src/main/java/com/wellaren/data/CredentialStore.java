/*
 * Keeps each module's name and password in a private SharedPreferences file, keyed by a prefix
 * plus the module id; for example, id 1 gives userName_1 and password_1.
 */
package com.wellaren.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.data.forum.ForumModule;

/**
 * Keeps the user name and password of each forum module on the device.
 */
public class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumModule forum) {
        // Returns null when nothing has been stored for this module.
        return preferences.getString("userName_" + forum.id, null);
    }

    public String getPassword(ForumModule forum) {
        return preferences.getString("password_" + forum.id, null);
    }

    public void setUserName(ForumModule forum, String userName) {
        // apply() updates memory at once and writes to disk later, so a get right afterwards
        // already returns the new value.
        preferences.edit().putString("userName_" + forum.id, userName).apply();
    }

    public void setPassword(ForumModule forum, String password) {
        preferences.edit().putString("password_" + forum.id, password).apply();
    }
}
