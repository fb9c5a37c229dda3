/*
 * Every public method goes through call, which sends a single HTTP request and parses the body
 * into an ApiResult of the requested payload type. The cookie that any answer sets is kept and
 * sent with every later call, for every module. Loaded config and user are written onto the shared
 * ForumModule objects from ConfigManager, so all screens see them. The forum field is set as a
 * side effect of getForum, and signIn relies on it.
 */
package com.wellaren.data.forum;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wellaren.api.forum.ApiResult;
import com.wellaren.data.ConfigManager;
import com.wellaren.model.forum.ForumConfig;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.model.forum.ForumUser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the forum server over HTTP. Every answer is an ApiResult in JSON. The session cookie
 * that sign-in sets is sent on every later call.
 */
public class ForumManager {
    public String sessionCookie;
    /**
     * Set from the data of a successful sign-in; within this class it is only ever written, never
     * read.
     */
    public String sessionToken;

    private final ConfigManager configManager;
    private final Gson gson = new Gson();
    /**
     * Holds the module last passed to getForum. signIn posts to it, so any call for another module
     * switches its target.
     */
    private ForumModule forum;

    public ForumManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Returns the configured module and makes it the forum that signIn talks to.
     */
    public ForumModule getForum(long moduleId) {
        // Searches the configured modules in order and returns the shared instance, so changes
        // made to it are seen throughout the app.
        for (ForumModule module : configManager.config.forums) {
            if (module.id == moduleId) {
                forum = module;
                return module;
            }
        }
        return null;
    }

    public void loadConfig(long moduleId) throws IOException {
        // The id must be a configured one, because getForum returns null for an unknown id.
        getForum(moduleId).config = call(moduleId, "config", null, ForumConfig.class).data;
    }

    public boolean hasSession() {
        // True once any answer has set a cookie, which can include a sign-in that failed.
        return sessionCookie != null;
    }

    public ApiResult<String> signIn(String userName, String password) throws IOException {
        String form = "username=" + encode(userName) + "&password=" + encode(password);
        ApiResult<String> result = call(forum.id, "signin", form, String.class);
        if (result.success) {
            sessionToken = result.data;
        }
        return result;
    }

    public void loadUser(long moduleId) throws IOException {
        getForum(moduleId).user = call(moduleId, "user", null, ForumUser.class).data;
    }

    public boolean signOut(long moduleId) {
        try {
            // The empty form makes this a POST with no body, and an IO failure reads as false
            // instead of throwing.
            return call(moduleId, "signout", "", Object.class).success;
        } catch (IOException ex) {
            return false;
        }
    }

    public ApiResult<ForumStatistics> getForumStatistics(long moduleId) throws IOException {
        return call(moduleId, "statistics", null, ForumStatistics.class);
    }

    private static String encode(String value) throws IOException {
        // Null becomes an empty field; any other value is UTF-8 form-encoded, so "a b&c" becomes
        // "a+b%26c".
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * GET when form is null, else POST of the form fields.
     */
    private <T> ApiResult<T> call(long moduleId, String path, String form, Class<T> type) throws IOException {
        // The path is appended with no separator, so the module url must end exactly where the
        // path begins.
        HttpURLConnection connection = (HttpURLConnection) new URL(getForum(moduleId).url + path).openConnection();
        try {
            if (sessionCookie != null) {
                connection.setRequestProperty("Cookie", sessionCookie);
            }
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Reading a header is what sends the request, after the body above has been written.
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                // Keeps only the name=value part: "sid=abc; Path=/" is stored as "sid=abc", and a
                // later Set-Cookie replaces it.
                sessionCookie = cookie.split(";")[0];
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // getParameterized builds the type ApiResult<type>, so Gson fills data with the
                // requested class rather than a generic map.
                return gson.fromJson(reader, TypeToken.getParameterized(ApiResult.class, type).getType());
            }
        } finally {
            connection.disconnect();
        }
    }
}
