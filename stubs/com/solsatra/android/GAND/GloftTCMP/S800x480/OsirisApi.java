/*
 * Stand-in for the online SDK's groups API (outside code): creating a group and leaving chat rooms. The game builds
 * its other group requests itself.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

public class OsirisApi extends BaseApi {
    public OsirisApi(OnlineService service) {
        super(service);
    }

    /**
     * Creates a group owned by the user, who becomes its first member. memberAttrs and customAttrs are name/value
     * pairs: the creator's member fields and the group's custom attributes. limit is the most members it takes.
     * Answer CREATE_GROUP: the group (see showMyGroup).
     */
    public void createGroup(String credentialType, String credentialName, String groupName, String category, String sort,
            String score, String displayName, String[] memberAttrs, String reserved, String description, String limit,
            String[] customAttrs, String tag) {
        Params body = new Params();
        body.put("credential_type", credentialType);
        body.put("credential_name", credentialName);
        body.put("group_name", groupName);
        body.put("category", category);
        body.put("sort", sort);
        body.put("score", score);
        body.put("display_name", displayName);
        body.put("description", description);
        body.put("limit", limit);
        body.put("member_attrs", pairs(memberAttrs));
        body.put("custom_attrs", pairs(customAttrs));
        client.send("osiris", "createGroup", tag, RequestType.CREATE_GROUP, body, null);
    }

    /** Leaves the chat room named, or every room joined when room is null. Answer LEAVE_ROOM: {"rooms":[left]}. */
    public void leave(String credentialType, String credentialName, String room, String tag) {
        Params body = new Params();
        body.put("credential_type", credentialType);
        body.put("credential_name", credentialName);
        body.put("room", room);
        client.send("osiris", "leave", tag, RequestType.LEAVE_ROOM, body, null);
    }
}
