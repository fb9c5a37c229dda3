/*
 * Holds a forum's fixed settings, which Gson reads from config.json, plus the config and user that
 * ForumManager loads later. Gson skips the transient fields, so they start out null.
 */
package com.wellaren.data.forum;

import com.wellaren.model.forum.ForumConfig;
import com.wellaren.model.forum.ForumUser;

/**
 * One forum as configured in config.json, with its config and user once loaded from the server.
 */
public class ForumModule {
    public long id;
    public String url;
    public boolean hidePeople;

    public transient ForumConfig config;
    public transient ForumUser user;

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean canGuestSearch() {
        // False until a config has been loaded; only the exact string "1" counts as enabled.
        return config != null && "1".equals(config.guestSearchEnabled);
    }

    public boolean isPeopleHidden() {
        return hidePeople;
    }

    public boolean supportsMessages() {
        return config != null && "1".equals(config.messagesEnabled);
    }

    public boolean supportsConversations() {
        return config != null && "1".equals(config.conversationsEnabled);
    }
}
