/*
 * Stand-in for the social-network SDK's user record (outside code).
 */
package com.solsatra.android2d.socialnetwork;

public class GraphUser {
    public GraphUser() {
    }
}
