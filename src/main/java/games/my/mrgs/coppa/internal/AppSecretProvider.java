package games.my.mrgs.coppa.internal;

/**
 * The app secret that setUp gave, read at each request.
 */
public final class AppSecretProvider {
    private final CoppaIml coppa;

    AppSecretProvider(CoppaIml coppa) {
        this.coppa = coppa;
    }

    public String get() {
        return coppa.getAppSecret();
    }
}
