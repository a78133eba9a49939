package games.my.mrgs.authentication.mygames;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A page of the MyGames Hub to open, given by its parameters (for example {@code page=profile}).
 */
public final class MRGSMyGamesHubPage {

    private final Map<String, Object> params;

    public MRGSMyGamesHubPage(Map<String, ?> params) {
        this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
