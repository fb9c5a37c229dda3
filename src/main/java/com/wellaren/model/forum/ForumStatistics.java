/*
 * The boxed Long fields let Gson leave a missing figure as null instead of zero.
 */
package com.wellaren.model.forum;

/**
 * The forum's figures. A figure the server does not give stays null.
 */
public class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
