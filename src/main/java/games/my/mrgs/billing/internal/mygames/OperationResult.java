package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

/**
 * Serves as a response to reporting of the outcome of some billing operations.
 */
public final class OperationResult {

    private final String responseMessage;
    private final int responseCode;

    private OperationResult(Builder builder) {
        responseCode = builder.code;
        responseMessage = builder.message;
    }

    /**
     * @return The new builder instance of {@link OperationResult}
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * @return The response code of the result.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * @return A descriptive reason if the response code returns a results other than success.
     */
    @NonNull
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * A builder of the {@link OperationResult}
     */
    public static class Builder {
        private String message;

        private int code;

        /**
         * The message starts as "" so getResponseMessage stays non-null when no message is set.
         * The code defaults to 0.
         */
        private Builder() {
            this.message = "";
        }

        @NonNull
        public OperationResult build() {
            return new OperationResult(this);
        }

        @NonNull
        public Builder setResponseCode(int code) {
            this.code = code;
            return this;
        }

        @NonNull
        public Builder setResponseMessage(@NonNull String message) {
            this.message = message;
            return this;
        }
    }
}
