package games.my.mrgs.authentication.google.play;

/**
 * The saved-games picker: its title, whether it offers a new save and deleting, and how many
 * saved games it lists at most.
 */
public final class MRGSGpgShowSavedGamesParams {

    private final String title;
    private final boolean addButtonAllowed;
    private final boolean deleteAllowed;
    private final int maxSnapshots;

    public MRGSGpgShowSavedGamesParams(String title, boolean addButtonAllowed, boolean deleteAllowed, int maxSnapshots) {
        this.title = title;
        this.addButtonAllowed = addButtonAllowed;
        this.deleteAllowed = deleteAllowed;
        this.maxSnapshots = maxSnapshots;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAddButtonAllowed() {
        return addButtonAllowed;
    }

    public boolean isDeleteAllowed() {
        return deleteAllowed;
    }

    public int getMaxSnapshots() {
        return maxSnapshots;
    }
}
