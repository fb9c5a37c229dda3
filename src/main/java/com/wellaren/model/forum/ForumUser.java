/*
 * Gson fills these user fields from the user answer; all of them, the id included, are strings.
 */
package com.wellaren.model.forum;

public class ForumUser {
    public String userId;
    public String userName;
    public String avatarUrl;
}
