package games.my.mrgs.authentication.mygames.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.Consumer;

/**
 * The result callback of a MyGames newsletter subscription: closing the e-mail page reports the
 * user-canceled error to it, where other callbacks get no error.
 */
public interface OnSubscribeCallback extends Consumer<MRGSError> {
}
