package games.my.mrgs.showcase.internal.requests;

import games.my.mrgs.internal.MRGSRequest;

/**
 * The show event of a slider (action "iuas_show_roller"); kept until sent.
 */
public final class AdevertisingShowRollerRequest extends MRGSRequest {

    private AdevertisingShowRollerRequest(String rollerId) {
        super("iuas_show_roller");
        post.put("rollerId", rollerId);
        sendingParams.put("persistent", true);
    }

    public static AdevertisingShowRollerRequest createRequest(String rollerId) {
        return new AdevertisingShowRollerRequest(rollerId);
    }
}
