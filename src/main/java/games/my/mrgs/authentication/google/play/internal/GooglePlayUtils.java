/*
 * Static helpers for the Play Games sign-in code. One asks the players client for the current
 * player and reports the outcome through a BiConsumer. One maps a Player onto the SDK's AuthUser
 * under the Play Games social id. One turns any Drawable into a Bitmap, such as an avatar image.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.Player;

import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.optional.BiConsumer;

/**
 * The current player from the players client, the player as an SDK user, and a drawable as a
 * bitmap.
 */
final class GooglePlayUtils {

    /**
     * Not instantiable; every member is static.
     */
    private GooglePlayUtils() {
    }

    /** Exactly one call: the player, or null and the failure. */
    static void getCurrentPlayer(PlayersClient client, boolean forceRefresh, BiConsumer<Player, Exception> callback) {
        // forceRefresh is passed straight to the client. The success listener unwraps the
        // AnnotatedData with get(), and the failure listener passes the exception; the task
        // invokes only one of the two.
        client.getCurrentPlayer(forceRefresh)
                .addOnSuccessListener(data -> callback.accept(data.get(), null))
                .addOnFailureListener(e -> callback.accept(null, e));
    }

    static MRGSUser toMRGSUser(Player player) {
        // The player id becomes the user id under the Play Games social id, and the display name
        // becomes the full name. A missing icon URI gives a null avatar URL rather than a call on
        // null.
        return AuthUser.builder(player.getPlayerId(), MRGSGooglePlayGames.SOCIAL_ID)
                .withFullName(player.getDisplayName())
                .withAvatarUrl(player.getIconImageUri() == null ? null : player.getIconImageUri().toString())
                .build();
    }

    static Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable that holds a bitmap is returned as it is, so the caller shares that
        // bitmap with the drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1. For example, a colour drawable gives -1
        // by -1, which max clamps to a 1 by 1 bitmap, because createBitmap rejects a zero or
        // negative size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the full canvas; otherwise the drawable would paint at whatever bounds
        // it had before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
