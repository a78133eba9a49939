/*
 * Holds one signed-in user's profile as a provider reads it from its network. The user id and
 * social id are fixed at construction. Every other field starts null and is set only through the
 * nested Builder, which writes straight into the single AuthUser it wraps. build() hands back that
 * same instance, so the builder and the returned user are one object. Fields a network never
 * supplies stay null, and the getters return them as they are.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.authentication.MRGSUser;

/**
 * A user built by the providers from what their networks return.
 */
public final class AuthUser implements MRGSUser {

    private final String userId;
    private final String socialId;
    private String firstName;
    private String lastName;
    private String middleName;
    private String fullName;
    private String birthDate;
    private String gender;
    private String location;
    private String avatarUrl;

    private AuthUser(String userId, String socialId) {
        this.userId = userId;
        this.socialId = socialId;
    }

    /**
     * Neither id is checked here, so a null userId or socialId is stored as given and returned by
     * the getters.
     */
    public static Builder builder(String userId, String socialId) {
        return new Builder(new AuthUser(userId, socialId));
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getMiddleName() {
        return middleName;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getBirthDate() {
        return birthDate;
    }

    @Override
    public String getGender() {
        return gender;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String toString() {
        // Only the two ids and the full name go into the text, and the rest of the profile is left
        // out. For example, a user with ids "a" and "b" and no full name prints fullName='null'.
        return "MRGSUser{userId='" + userId + "', socialId='" + socialId + "', fullName='" + fullName + "'}";
    }

    public static final class Builder {
        /**
         * The one user that every with-method writes into. No copy is made, so build() returns
         * this object itself.
         */
        private final AuthUser user;

        private Builder(AuthUser user) {
            this.user = user;
        }

        public Builder withFirstName(String firstName) {
            user.firstName = firstName;
            return this;
        }

        public Builder withLastName(String lastName) {
            user.lastName = lastName;
            return this;
        }

        public Builder withMiddleName(String middleName) {
            user.middleName = middleName;
            return this;
        }

        public Builder withFullName(String fullName) {
            user.fullName = fullName;
            return this;
        }

        public Builder withBirthDate(String birthDate) {
            user.birthDate = birthDate;
            return this;
        }

        public Builder withGender(String gender) {
            user.gender = gender;
            return this;
        }

        public Builder withLocation(String location) {
            user.location = location;
            return this;
        }

        public Builder withAvatarUrl(String avatarUrl) {
            user.avatarUrl = avatarUrl;
            return this;
        }

        public MRGSUser build() {
            return user;
        }
    }
}
