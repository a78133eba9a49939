package games.my.mrgs.internal;

/**
 * The SDK's hidden strings. Their values are not in the tree: each constant is an opaque
 * placeholder, and show_encript_string passes it through undecoded.
 */
public final class MRGSDefine {
    public static final String SERVER_ENCRYPT = "<hidden:SERVER_ENCRYPT>";
    public static final String PASTEBOARD_ENCRYPT_USERS = "<hidden:PASTEBOARD_ENCRYPT_USERS>";

    private MRGSDefine() {
    }

    /** Returns the hidden string as it is (no decoder). */
    public static String show_encript_string(String hidden) {
        return hidden;
    }
}
