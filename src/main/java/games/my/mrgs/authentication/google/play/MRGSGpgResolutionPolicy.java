package games.my.mrgs.authentication.google.play;

/**
 * Which version of a saved game wins when this device's copy and the service's have diverged.
 */
public enum MRGSGpgResolutionPolicy {
    MOST_RECENTLY_MODIFIED,
    LONGEST_PLAYTIME,
    LAST_KNOWN_GOOD,
    HIGHEST_PROGRESS
}
