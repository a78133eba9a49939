package games.my.mrgs;

import games.my.mrgs.internal.utils.Preconditions;

/**
 * Modules' parameters
 *
 * @see FacebookParams
 * @see GooglePlayGamesParams
 * @see GameCenterParams
 * @see SamsungBillingParams
 * @see MyGamesAuthParams
 *
 */

public final class MRGSExternalSDKParams {

    /**
     * Not meant to be created from outside. Callers set the public per-module fields on the
     * instance the SDK provides.
     */
    private MRGSExternalSDKParams() {

    }

    /**
     * Params for the external AppsFlyer module
     *
     * @see AppsFlyerParams#init
     */
    public static final class AppsFlyerParams implements MRGSModuleParams {

        private final String devKey;
        private String appInviteOneLink;
        private boolean isDebuggable = false;
        private boolean isForwardMetricsEnabled = false;
        private boolean isForwardPaymentsEnabled = true;
        private boolean forwardUserIdEnabled = false;
        private boolean waitForCustomerUserIdEnabled = false;

        AppsFlyerParams(String devKey) {
            this.devKey = devKey;
        }

        /**
         * Copy constructor used by copy(). All fields are value types or Strings, so the copy
         * shares no changeable state with the original.
         */
        AppsFlyerParams(AppsFlyerParams params) {
            this.devKey = params.devKey;
            this.appInviteOneLink = params.appInviteOneLink;
            this.isDebuggable = params.isDebuggable;
            this.isForwardMetricsEnabled = params.isForwardMetricsEnabled;
            this.isForwardPaymentsEnabled = params.isForwardPaymentsEnabled;
            this.forwardUserIdEnabled = params.forwardUserIdEnabled;
            this.waitForCustomerUserIdEnabled = params.waitForCustomerUserIdEnabled;
        }

        /**
         * Creates the meta data holder used to init the AppsFlyer SDK
         *
         * @param devKey developer key from AppsFlyer (must be not null/empty)
         *
         * @return instance holding the devKey
         */
        public static AppsFlyerParams init(String devKey) {
            // Rejects a null or empty key before any instance exists, so devKey is never empty on
            // instances built through init.
            Preconditions.checkStringNotEmpty(devKey, "AppsFlyer devKey cannot be null or empty.");
            return new AppsFlyerParams(devKey);
        }

        public String getDevKey() {
            return devKey;
        }

        /**
         * Null unless setAppInviteOneLink was called.
         */
        public String getAppInviteOneLink() {
            return appInviteOneLink;
        }

        /**
         * Set the one link template used for invite links.
         *
         * @param oneLink one link template
         */
        public void setAppInviteOneLink(String oneLink) {
            this.appInviteOneLink = oneLink;
        }

        public boolean isDebuggable() {
            return isDebuggable;
        }

        /**
         * Set debug mode for AppsFlyer analytics library
         *
         * @param debuggable debuggable
         */
        public void setDebuggable(boolean debuggable) {
            this.isDebuggable = debuggable;
        }

        public boolean isForwardMetricsEnabled() {
            return isForwardMetricsEnabled;
        }

        /**
         * Set forwarding of metrics to AppsFlyer
         *
         * @param forward forward
         */
        public void setForwardMetricsEnabled(boolean forward) {
            this.isForwardMetricsEnabled = forward;
        }

        public boolean isForwardPaymentsEnabled() {
            return isForwardPaymentsEnabled;
        }

        /**
         * Set forwarding of payments to AppsFlyer
         *
         * @param forward forward
         */
        public void setForwardPaymentsEnabled(boolean forward) {
            this.isForwardPaymentsEnabled = forward;
        }

        public boolean getForwardUserIdEnabled() {
            return forwardUserIdEnabled;
        }

        /**
         * Set forward UserId to AppsFlyer
         *
         * @param forward forward
         */
        public void setForwardUserIdEnabled(boolean forward) {
            this.forwardUserIdEnabled = forward;
        }

        public boolean getWaitForCustomerUserIdEnabled() {
            return waitForCustomerUserIdEnabled;
        }

        /**
         * Set value to wait for CustomerUserId before sending events to AppsFlyer server
         *
         * @param waitForCustomerUserId waitForCustomerUserId
         */
        public void setWaitForCustomerUserIdEnabled(boolean waitForCustomerUserId) {
            this.waitForCustomerUserIdEnabled = waitForCustomerUserId;
        }

        @Override
        public AppsFlyerParams copy() {
            return new AppsFlyerParams(this);
        }

        @Override
        public String toString() {
            // The developer key appears in plain text in this string, so logging it exposes the
            // key.
            return "AppsFlyerParams{" +
                    "devKey='" + devKey + '\'' +
                    ", appInviteOneLink='" + appInviteOneLink + '\'' +
                    ", isDebuggable=" + isDebuggable +
                    ", isForwardMetricsEnabled=" + isForwardMetricsEnabled +
                    ", isForwardPaymentsEnabled=" + isForwardPaymentsEnabled +
                    ", forwardUserIdEnabled=" + forwardUserIdEnabled +
                    ", waitForCustomerUserIdEnabled=" + waitForCustomerUserIdEnabled +
                    '}';
        }
    }

    /**
     * Meta data holder for the external Facebook module
     *
     */
    public static final class FacebookParams implements MRGSModuleParams {

        private final String appId;

        FacebookParams(String appId) {
            this.appId = appId;
        }

        FacebookParams(FacebookParams params) {
            this.appId = params.appId;
        }

        /**
         * Creates the meta data holder used to init the Facebook SDK
         *
         * @param appId Facebook app id (must be non null/empty)
         * @return instance holding the appId
         */
        public static FacebookParams init(String appId) {
            Preconditions.checkStringNotEmpty(appId, "Facebook appId cannot be null or empty.");
            return new FacebookParams(appId);
        }

        /**
         * Facebook app id
         *
         * @return Facebook app id
         */
        public String getAppId() {
            return appId;
        }

        @Override
        public FacebookParams copy() {
            return new FacebookParams(this);
        }

        @Override
        public String toString() {
            return "FacebookParams{" +
                    "appId='" + appId + '\'' +
                    '}';
        }
    }

    /**
     * Params for the external Samsung Galaxy Store module
     *
     * @see SamsungBillingParams#init
     */
    public static final class SamsungBillingParams implements MRGSModuleParams {

        private final OperationMode operationMode;

        SamsungBillingParams(OperationMode operationMode) {
            this.operationMode = operationMode;
        }

        SamsungBillingParams(SamsungBillingParams params) {
            this.operationMode = params.operationMode;
        }

        /**
         * Creates the meta data holder used to init the Samsung SDK
         *
         * @param mode Samsung operation mode for passed instance
         * @return instance holding the mode
         */
        public static SamsungBillingParams init(OperationMode mode) {
            Preconditions.checkNotNull(mode, "Samsung operationMode cannot be null");
            return new SamsungBillingParams(mode);
        }

        /**
         * @return Samsung operation mode as {@link OperationMode}, used for this instance
         */
        public OperationMode getOperationMode() {
            return operationMode;
        }

        @Override
        public SamsungBillingParams copy() {
            return new SamsungBillingParams(this);
        }

        @Override
        public String toString() {
            return "SamsungBillingParams{" +
                    "operationMode=" + operationMode +
                    '}';
        }

        /**
         * Each constant carries a string name in modeName, which is separate from the enum's own
         * name().
         */
        public enum OperationMode {
            TEST_FAILURE("testFailure"),
            PRODUCTION("production"),
            TEST("test");

            public final String modeName;

            OperationMode(String modeName) {
                this.modeName = modeName;
            }
        }
    }
    /**
     * Meta data holder for the external GameCenter module
     *
     * @see GameCenterParams#init
     */
    public static final class GameCenterParams implements MRGSModuleParams {

        private boolean isTestMode = false;

        GameCenterParams() {}

        GameCenterParams(GameCenterParams params) {
            this.isTestMode = params.isTestMode;
        }

        /**
         * Creates the meta data holder used to init the GameCenter SDK
         *
         * @return instance holding the test mode flag
         */
        public static GameCenterParams init() {
            return new GameCenterParams();
        }

        /**
         * @return test mode flag
         */
        public boolean isTestMode() {
            return isTestMode;
        }

        /**
         * @param mode test mode flag
         */
        public void setTestMode(boolean mode) {
            this.isTestMode = mode;
        }

        @Override
        public GameCenterParams copy() {
            return new GameCenterParams(this);
        }

        @Override
        public String toString() {
            return "GameCenterParams{" +
                    "isTestMode=" + isTestMode +
                    '}';
        }
    }

    /**
     * Meta data holder for the external Google Play Games module
     *
     */
    public static final class GooglePlayGamesParams implements MRGSModuleParams {

        private final String clientId;
        private LoginType loginType = LoginType.TOKEN;
        private SignInOptions signInOptions = SignInOptions.GAMES_SIGN_IN;

        GooglePlayGamesParams(String clientId) {
            this.clientId = clientId;
        }

        GooglePlayGamesParams(GooglePlayGamesParams params) {
            this.clientId = params.clientId;
            this.loginType = params.loginType;
            this.signInOptions = params.signInOptions;
        }

        /**
         * Creates the meta data holder used to connect to the service
         *
         * @param clientId app clientId
         * @return instance holding the clientId
         */
        public static GooglePlayGamesParams init(String clientId) {
            Preconditions.checkStringNotEmpty(clientId, "GooglePlayGames clientId cannot be null or empty");
            return new GooglePlayGamesParams(clientId);
        }

        public String getClientId() {
            return clientId;
        }

        public LoginType getLoginType() {
            return loginType;
        }

        public SignInOptions getSignInOptions() {
            return signInOptions;
        }

        /**
         * Set token type for user login.
         *
         * @param loginType loginType {@link LoginType#TOKEN} is default value
         */
        public void setLoginType(LoginType loginType) {
            Preconditions.checkNotNull(loginType, "LoginType cannot be null");
            this.loginType = loginType;
        }

        /**
         * Set sign in options.
         *
         * @param signInOptions signInOptions
         */
        public void setSignInOptions(SignInOptions signInOptions) {
            // Null sign-in options are rejected, so getSignInOptions never returns null.
            Preconditions.checkNotNull(signInOptions, "SignInOptions cannot be null");
            this.signInOptions = signInOptions;
        }

        @Override
        public GooglePlayGamesParams copy() {
            return new GooglePlayGamesParams(this);
        }

        @Override
        public String toString() {
            return "GooglePlayGamesParams{" +
                    "clientId='" + clientId + '\'' +
                    ", loginType=" + loginType +
                    ", signInOptions=" + signInOptions +
                    '}';
        }

        public enum LoginType {
            TOKEN,
            SERVER_AUTH_CODE
        }

        public enum SignInOptions {
            SIGN_IN,
            GAMES_SIGN_IN
        }
    }

    /**
     * Meta data holder for the external MyGames module
     *
     * @see MyGamesAuthParams#init
     */
    public static final class MyGamesAuthParams implements MRGSModuleParams {

        /**
         * Null until set. No check is made on its value.
         */
        String host;

        /**
         * Defaults to false, the non-developer environment.
         */
        private boolean isDevEnvironment;
        private final String clientId;

        MyGamesAuthParams(String clientId) {
            this.clientId = clientId;
        }

        MyGamesAuthParams(MyGamesAuthParams params) {
            this.clientId = params.clientId;
            this.host = params.host;
            this.isDevEnvironment = params.isDevEnvironment;
        }

        /**
         * Creates the meta data holder used to connect to the service
         *
         * @param mygamesId MyGames client id
         * @return instance holding the mygamesId
         */
        public static MyGamesAuthParams init(String mygamesId) {
            Preconditions.checkStringNotEmpty(mygamesId, "MyGames clientId cannot be null or empty.");
            return new MyGamesAuthParams(mygamesId);
        }

        /**
         * Server host.
         * @return host, may be null
         */
        public String getHost() {
            return host;
        }

        /**
         * Sets the server host.
         *
         * @param host HostName
         * @see MyGamesAuthParams#getHost()
         */
        public void setHost(String host) {
            this.host = host;
        }

        public String getClientId() {
            return clientId;
        }

        /**
         * MyGames environment
         */
        public boolean isDevEnvironment() {
            return isDevEnvironment;
        }

        /**
         * Select developer environment
         *
         * @param devEnvironment set true if environment for developing
         * @see MyGamesAuthParams#isDevEnvironment()
         */
        public void setDevEnvironment(boolean devEnvironment) {
            this.isDevEnvironment = devEnvironment;
        }

        @Override
        public MyGamesAuthParams copy() {
            return new MyGamesAuthParams(this);
        }

        @Override
        public String toString() {
            return "MyGamesAuthParams{" +
                    "clientId='" + clientId + '\'' +
                    ", host=" + host +
                    ", isDevEnvironment=" + isDevEnvironment +
                    '}';
        }
    }

    /**
     * Empty meta data holder for the external AmazonAuth module
     *
     * @see AmazonAuthParams#init
     */
    public static final class AmazonAuthParams implements MRGSModuleParams {

        /**
         * Package-private, so instances are made through init() or copy().
         */
        AmazonAuthParams() {
            //hide constructor
        }

        /**
         * Creates the meta data holder used to init the AmazonAuth SDK
         *
         * @return an instance of {@link AmazonAuthParams}
         */
        public static AmazonAuthParams init() {
            return new AmazonAuthParams();
        }

        @Override
        public AmazonAuthParams copy() {
            // There is no state to carry over, so a fresh instance counts as a full copy.
            return new AmazonAuthParams();
        }

        @Override
        public String toString() {
            return "AmazonAuthParams{}";
        }
    }

    /** Meta data for inner module */
    public GooglePlayGamesParams googlePlayGamesParams;
    /** Meta data for inner module */
    public FacebookParams facebookParams;
    /** Meta data for inner module */
    public GameCenterParams gameCenterParams;
    /** Meta data for inner module */
    public MyGamesAuthParams myGamesAuthParams;
    /** Meta data for inner module */
    public SamsungBillingParams samsungBillingParams;
    /** Meta data for inner module */
    public AppsFlyerParams appsFlyerParams;
    /** Meta data for inner module */
    public AmazonAuthParams amazonAuthParams;

}
