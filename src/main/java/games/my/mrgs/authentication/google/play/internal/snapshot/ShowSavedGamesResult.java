/*
 * Immutable value that reports how the saved-games picker ended. The private constructor sets four
 * fields, and the public factories decide which of them carries the answer. The getters expose
 * those fields through MRGSGpgShowSavedGamesResult, and toString names whichever case applies.
 */
package games.my.mrgs.authentication.google.play.internal.snapshot;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesResult;

/**
 * One answer of the saved-games picker: canceled, a new save, a picked saved game, or an error.
 */
public final class ShowSavedGamesResult implements MRGSGpgShowSavedGamesResult {

    private final boolean canceled;
    private final boolean isNew;
    private final String uniqueName;
    private final MRGSError error;

    /**
     * Only the four factories create instances, so at most one of canceled, isNew, a unique name
     * or an error is set on a result.
     */
    private ShowSavedGamesResult(boolean canceled, boolean isNew, String uniqueName, MRGSError error) {
        this.canceled = canceled;
        this.isNew = isNew;
        this.uniqueName = uniqueName;
        this.error = error;
    }

    public static ShowSavedGamesResult error(MRGSError error) {
        // Neither flag and no name is set, so a reader can tell this case only by checking
        // getError.
        return new ShowSavedGamesResult(false, false, null, error);
    }

    public static ShowSavedGamesResult canceled() {
        return new ShowSavedGamesResult(true, false, null, null);
    }

    public static ShowSavedGamesResult new_() {
        return new ShowSavedGamesResult(false, true, null, null);
    }

    public static ShowSavedGamesResult metadata(String uniqueName) {
        // A picked saved game is told apart only by its unique name: both flags are false and the
        // error is null.
        return new ShowSavedGamesResult(false, false, uniqueName, null);
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public String getUniqueName() {
        return uniqueName;
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public String toString() {
        // Checks in the order canceled, new, error, name. For example, metadata("slot1") prints
        // ShowSavedGamesResult{uniqueName='slot1'}, and metadata(null) prints uniqueName='null'.
        return canceled ? "ShowSavedGamesResult{canceled}" : isNew ? "ShowSavedGamesResult{new}"
                : error != null ? "ShowSavedGamesResult{error=" + error + '}' : "ShowSavedGamesResult{uniqueName='" + uniqueName + "'}";
    }
}
