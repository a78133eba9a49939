package games.my.mrgs.internal.config;

import org.json.JSONObject;

/**
 * The ad-mediation adapter's part of the server's config: "loadWhileShow".
 */
public final class IronSourceAdapterConfig {
    private final boolean loadWhileShow;

    IronSourceAdapterConfig(JSONObject json) {
        loadWhileShow = json.optBoolean("loadWhileShow");
    }

    public boolean isLoadWhileShow() {
        return loadWhileShow;
    }
}
