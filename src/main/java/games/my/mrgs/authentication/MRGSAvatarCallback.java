/*
 * Receives the avatar bitmap on success, or the error otherwise.
 */
package games.my.mrgs.authentication;

import android.graphics.Bitmap;

import games.my.mrgs.MRGSError;

public interface MRGSAvatarCallback {
    void onSuccess(Bitmap avatar);

    void onError(MRGSError error);
}
