package games.my.mrgs.authentication.google.play;

import games.my.mrgs.MRGSError;

/**
 * What the player did in the saved-games picker: canceled it, asked for a new save, picked a saved
 * game (its unique name), or the picker failed (the error).
 */
public interface MRGSGpgShowSavedGamesResult {

    boolean isCanceled();

    boolean isNew();

    String getUniqueName();

    MRGSError getError();
}
