/*
 * Keeps the current user id and nickname in one shared instance, set by the game and read from any
 * thread.
 */
package games.my.mrgs;

import games.my.mrgs.utils.optional.Optional;

/**
 * The game's current user, which the game sets.
 */
public class MRGSUsers {
    private static final MRGSUsers instance = new MRGSUsers();

    /**
     * Volatile, so a value set on one thread is seen by readers on others without locking. The two
     * fields are set separately, not as a pair.
     */
    private volatile String currentUserId;
    private volatile String nickname;

    public static MRGSUsers getInstance() {
        return instance;
    }

    protected MRGSUsers() {
    }

    public void setUserId(String userId) {
        currentUserId = userId;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Empty while no user id is set, or after it is set to null.
     */
    public Optional<String> getCurrentUserIdOptional() {
        return Optional.ofNullable(currentUserId);
    }
}
