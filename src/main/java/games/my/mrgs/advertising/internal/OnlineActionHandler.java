package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.optional.Consumer;

/** Hears the server's "online" action: true when it answered, false when it could not be reached. */
final class OnlineActionHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {
    private final Consumer<Boolean> onOnline;

    OnlineActionHandler(Consumer<Boolean> onOnline) {
        this.onOnline = onOnline;
    }

    @Override
    public void uploadFinished(String answer, MRGSMap requestData) {
        onOnline.accept(true);
    }

    @Override
    public void uploadFailed(MRGSMap requestData, String error, MRGSMap sendingParams) {
        onOnline.accept(false);
    }
}
