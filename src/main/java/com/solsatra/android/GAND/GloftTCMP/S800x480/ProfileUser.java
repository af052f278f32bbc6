/*
 * Adds a friend rank, -1 until set, to the social graph user.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import com.solsatra.android2d.socialnetwork.GraphUser;

public final class ProfileUser extends GraphUser {

	public int	friendRank	= -1;
}
