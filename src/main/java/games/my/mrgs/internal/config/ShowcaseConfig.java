package games.my.mrgs.internal.config;

import org.json.JSONObject;

/**
 * The showcase's part of the server's config: "hideHeader" and the header image "imgUrl".
 */
public final class ShowcaseConfig {
    private final boolean hideHeader;
    private final String imgUrl;

    ShowcaseConfig(JSONObject json) {
        hideHeader = json.optBoolean("hideHeader");
        imgUrl = json.optString("imgUrl", null);
    }

    public boolean shouldHideHeader() {
        return hideHeader;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
