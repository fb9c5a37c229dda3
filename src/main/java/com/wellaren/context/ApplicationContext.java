/*
 * Builds the shared managers once at app start; screens cast getApplicationContext() to this class
 * to reach them.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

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
        // Fresco must be set up before any drawee view inflates, and ConfigManager must exist
        // before ForumManager, which reads its config.
        Fresco.initialize(this);
        configManager = new ConfigManager(this);
        forumManager = new ForumManager(configManager);
        credentialStore = new CredentialStore(this);
    }
}
