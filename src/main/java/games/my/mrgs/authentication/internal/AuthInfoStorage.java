/*
 * Persists one MRGSAuthInfo per provider as an encoded file in the auth directory, with the two
 * factories differing only in file name. save marshals the info into a parcel, encodes it with the
 * key string's bytes and writes it out. load runs those steps in reverse and attaches the caller's
 * social id. clear deletes the file.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

public final class AuthInfoStorage {

    @NonNull
    private final String encryptString;
    @NonNull
    private final String fileName;

    private static final String MYGAMES = "mygames.dat";
    private static final String AMAZON  = "amzn.dat";

    private AuthInfoStorage(@NonNull String encryptString, @NonNull String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    public static AuthInfoStorage createAmazonStorage(@NonNull String encryptString) {
        return new AuthInfoStorage(encryptString, AMAZON);
    }

    public static AuthInfoStorage createMyGamesStorage(@NonNull String encryptString) {
        return new AuthInfoStorage(encryptString, MYGAMES);
    }

    @NonNull
    private File getTokenFile() {
        File dir = new File(MRGSFileManager.getAuthPath());
        return new File(dir, fileName);
    }

    public void clear() {
        File file = getTokenFile();
        file.delete();
    }

    @NonNull
    public Optional<MRGSAuthInfo> load(@Nullable String socialId) {
        byte[] encoded = MRGSFileManager.readFile(getTokenFile());
        // A null read yields an empty result without logging, unlike a decode or unmarshall
        // failure.
        if (encoded == null) {
            return Optional.empty();
        }

        byte[] decoded = MRGS.decode(encoded, encryptString.getBytes(), false);
        if (decoded == null) {
            MRGSLog.error("TokenStorage can not decode token");
            return Optional.empty();
        }

        try {
            MRGSAuthInfo info = MRGSParcelableUtil.unmarshall(decoded, MRGSAuthInfo.CREATOR);
            if (info != null) {
                // The social id passed to load overrides whatever the parcel held, and it may be
                // null.
                info.setSocialId(socialId);
            }
            return Optional.ofNullable(info);
        } catch (Exception e) {
            MRGSLog.error(e);
            return Optional.empty();
        }
    }

    public void save(@NonNull MRGSAuthInfo info) {
        byte[] data = MRGSParcelableUtil.marshall(info);
        data = MRGS.encode(data, encryptString.getBytes());
        MRGSFileManager.writeFile(data, getTokenFile());
    }
}
