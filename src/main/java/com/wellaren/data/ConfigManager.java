/*
 * Parses config.json from the assets once, in the constructor. Gson maps each JSON key to the
 * Config field of exactly the same name, including PrimaryBgColor and forums.
 */
package com.wellaren.data;

import android.content.Context;

import com.google.gson.Gson;
import com.wellaren.data.forum.ForumModule;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Reads the app's settings from assets/config.json.
 */
public class ConfigManager {
    public Config config;

    public ConfigManager(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("config.json"), StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, Config.class);
        } catch (IOException ex) {
            // An unreadable file is rethrown unchecked, so app start fails rather than running
            // without a config.
            throw new IllegalStateException("config.json can't be read", ex);
        }
    }

    public static class Config {
        public String PrimaryBgColor;
        public String ActionBarBgColor;
        public List<ForumModule> forums;
    }
}
