/*
 * Stand-in for the social-network SDK's user record (outside code).
 */
package com.solsatra.android2d.socialnetwork;

public class GraphUser {
    private final String id;

    public GraphUser() {
        this(null);
    }

    public GraphUser(String id) {
        this.id = id;
    }

    /** The user's id on the social network. */
    public String getId() {
        return id;
    }
}
