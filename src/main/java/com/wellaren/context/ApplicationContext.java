package com.wellaren.context;

import android.app.Application;

import com.wellaren.data.ConfigManager;
import com.wellaren.data.CredentialStore;
import com.wellaren.data.forum.ForumManager;

/**
 * The application object. Screens reach the app's managers through it.
 */
public class ApplicationContext extends Application {
    public ConfigManager configManager;
    public ForumManager forumManager;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
        super.onCreate();
        configManager = new ConfigManager(this);
        forumManager = new ForumManager(configManager);
        credentialStore = new CredentialStore(this);
    }
}
