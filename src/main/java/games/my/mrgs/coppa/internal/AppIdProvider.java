package games.my.mrgs.coppa.internal;

/**
 * The app id that setUp gave, read at each request.
 */
public final class AppIdProvider {
    private final CoppaIml coppa;

    AppIdProvider(CoppaIml coppa) {
        this.coppa = coppa;
    }

    public String get() {
        return coppa.getAppId();
    }
}
