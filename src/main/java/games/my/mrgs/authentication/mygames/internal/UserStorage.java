/*
 * Saves and loads one MyGames user as a JSON object, encoded with MRGS.encode under the secret
 * string given at creation. The file has a fixed name under MRGSFileManager.getAuthPath(). load
 * reverses save: it reads the file, decodes with the same secret, parses the JSON and rebuilds an
 * AuthUser through its builder. Any failure on load, whether a null read, a null decode or a JSON
 * error, becomes an empty Optional. save only logs its errors, so callers see no exception from
 * either. clear deletes the file.
 */
package games.my.mrgs.authentication.mygames.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.optional.Optional;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the signed-in MyGames user between starts, as JSON encoded with the app's secret in a file
 * under the SDK's auth directory.
 */
final class UserStorage {

    private static final String MYGAMES_USER = "mygames_user.dat";

    /**
     * The secret whose bytes key both encode and decode; load has to use the same string that save
     * used.
     */
    private final String encryptString;
    private final String fileName;

    private UserStorage(String encryptString, String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    static UserStorage createMyGamesStorage(String encryptString) {
        return new UserStorage(encryptString, MYGAMES_USER);
    }

    private File getFile() {
        return new File(new File(MRGSFileManager.getAuthPath()), fileName);
    }

    Optional<MRGSUser> load() {
        byte[] encoded = MRGSFileManager.readFile(getFile());
        if (encoded == null) {
            return Optional.empty();
        }
        // A null result means the bytes did not decode. The user is then treated as absent and no
        // exception is thrown.
        byte[] decoded = MRGS.decode(encoded, encryptString.getBytes(), false);
        if (decoded == null) {
            MRGSLog.error("UserStorage can not decode user");
            return Optional.empty();
        }
        try {
            JSONObject json = new JSONObject(new String(decoded, StandardCharsets.UTF_8));
            // userId is required: if it is missing, getString throws and the catch returns empty.
            // socialId falls back to an empty string rather than null. The profile fields use null
            // as their default, so an absent key stays null. middleName is neither saved nor
            // restored.
            return Optional.of(AuthUser.builder(json.getString("userId"), json.optString("socialId"))
                    .withFirstName(json.optString("firstName", null))
                    .withLastName(json.optString("lastName", null))
                    .withFullName(json.optString("fullName", null))
                    .withBirthDate(json.optString("birthDate", null))
                    .withGender(json.optString("gender", null))
                    .withLocation(json.optString("location", null))
                    .withAvatarUrl(json.optString("avatarUrl", null))
                    .build());
        } catch (Exception e) {
            MRGSLog.error(e);
            return Optional.empty();
        }
    }

    void save(MRGSUser user) {
        try {
            // put is used for the two ids and putOpt for the rest. putOpt skips null values, so
            // unset profile fields leave no key, and load then reads them back as null.
            JSONObject json = new JSONObject()
                    .put("userId", user.getUserId())
                    .put("socialId", user.getSocialId())
                    .putOpt("firstName", user.getFirstName())
                    .putOpt("lastName", user.getLastName())
                    .putOpt("fullName", user.getFullName())
                    .putOpt("birthDate", user.getBirthDate())
                    .putOpt("gender", user.getGender())
                    .putOpt("location", user.getLocation())
                    .putOpt("avatarUrl", user.getAvatarUrl());
            byte[] data = MRGS.encode(json.toString().getBytes(StandardCharsets.UTF_8), encryptString.getBytes());
            MRGSFileManager.writeFile(data, getFile());
        } catch (Exception e) {
            MRGSLog.error(e);
        }
    }

    void clear() {
        // The boolean result of delete is ignored, so a file that is already missing is not an
        // error.
        getFile().delete();
    }
}
