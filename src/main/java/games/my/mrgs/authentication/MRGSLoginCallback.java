/*
 * Receives the login's credentials on success, or the error otherwise.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;

public interface MRGSLoginCallback {
    void onSuccess(MRGSCredentials credentials);

    void onError(MRGSError error);
}
