/*
 * Gson fills these string flags from the config answer; ForumModule compares some of them with
 * "1".
 */
package com.wellaren.model.forum;

/**
 * The forum's own flags, as the server gives them ("1" means yes).
 */
public class ForumConfig {
    public String signUpEnabled;
    public String guestPeopleEnabled;
    public String guestSearchEnabled;
    public String messagesEnabled;
    public String conversationsEnabled;
}
