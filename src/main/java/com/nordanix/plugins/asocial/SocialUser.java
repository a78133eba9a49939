package com.nordanix.plugins.asocial;

/**
 * A player of a social service as the engine receives it; empty strings mean "no player".
 */
public class SocialUser {
    public final String id;
    public final String alias;
    public final String avatarUrl;

    public SocialUser(String id, String alias, String avatarUrl) {
        this.id = id;
        this.alias = alias;
        this.avatarUrl = avatarUrl;
    }
}
