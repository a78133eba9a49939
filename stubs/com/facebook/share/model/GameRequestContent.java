/* Stand-in for the Facebook SDK (com.facebook; one stand-in shared by all its callers, the served facebook artifacts are not used): a client of the Graph API stand-in on this machine. */
package com.facebook.share.model;

import java.util.List;

/**
 * Unlike the SDK class, this carries no data or suggestions and is not parcelable. build copies
 * the builder's fields, so setters called later leave built content unchanged, but the recipients
 * list is shared rather than copied.
 */
public final class GameRequestContent {
    public enum ActionType { SEND, ASKFOR, TURN }

    public enum Filters { APP_USERS, APP_NON_USERS }

    private final Builder mValues;

    private GameRequestContent(Builder builder) {
        mValues = builder;
    }

    public List<String> getRecipients() {
        return mValues.mRecipients;
    }

    public String getObjectId() {
        return mValues.mObjectId;
    }

    public String getMessage() {
        return mValues.mMessage;
    }

    public ActionType getActionType() {
        return mValues.mActionType;
    }

    public Filters getFilters() {
        return mValues.mFilters;
    }

    public String getTitle() {
        return mValues.mTitle;
    }

    public static final class Builder {
        private List<String> mRecipients;
        private String mObjectId;
        private String mMessage;
        private ActionType mActionType;
        private Filters mFilters;
        private String mTitle;

        public Builder setRecipients(List<String> recipients) {
            mRecipients = recipients;
            return this;
        }

        public Builder setObjectId(String objectId) {
            mObjectId = objectId;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            mActionType = actionType;
            return this;
        }

        public Builder setFilters(Filters filters) {
            mFilters = filters;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public GameRequestContent build() {
            Builder copy = new Builder();
            copy.mRecipients = mRecipients;
            copy.mObjectId = mObjectId;
            copy.mMessage = mMessage;
            copy.mActionType = mActionType;
            copy.mFilters = mFilters;
            copy.mTitle = mTitle;
            return new GameRequestContent(copy);
        }
    }
}
