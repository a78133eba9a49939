package games.my.mrgs.authentication.mygames;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * Entry point for MyGames authentication. Obtain it through getInstance(); the concrete type is
 * chosen there and is not set by callers.
 */
public abstract class MRGSMyGames implements MRGSAuthentication {
    /**
     * Identifier of the social auth name
     */
    public static final String SOCIAL_ID = "mygames";

    /**
     * Written only inside the synchronized block in getInstance().
     */
    private static volatile MRGSMyGames instance;

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the local copy saves a second volatile read on the common path.
     */
    public static MRGSMyGames getInstance() {
        MRGSMyGames localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSMyGames.class) {
                // Re-read under the lock so that two threads racing on the first call create only
                // one instance.
                localInstance = instance;
                if (localInstance == null) {
                    // Field and local are assigned together, so every caller returns the same
                    // object that was published.
                    localInstance = instance = new MyGamesWrapper();
                }
            }
        }
        return localInstance;
    }

    /**
     * Set the callback that will get the credentials when the subscription is success.
     *
     * @param listener The method to receive credentials when px subscription is success.
     */
    public abstract void setOnSubscriptionListener(OnSubscriptionListener listener);

    /**
     * This function may be useful if you need to get the MyGames PX Payer information,
     * how it is stored in the data storage of our server.
     *
     * @param callback receives whether the PX Subscription is subscribed or the error.
     */
    @Deprecated
    public abstract void isSubscribed(BiConsumer<Boolean, MRGSError> callback);

    /**
     * This function allows you to open the MyGames website page, where Subscription project
     * can be managed.
     *
     * @param activity Current activity
     *
     * @see #subscribe(Activity, Consumer)
     */
    @Deprecated
    public abstract void subscribe(Activity activity);

    /**
     * This function allows you to open the MyGames website page, where Subscription project
     * can be managed.
     *
     * @param activity Current activity
     * @param error callback to receive the MRGSError object when method call is failed.
     *
     * @see #subscribe(Activity, String, Consumer)
     */
    @Deprecated
    public abstract void subscribe(Activity activity, Consumer<MRGSError> error);

    /**
     * This function allows you to open the MyGames website page, where Subscription project
     * can be managed.
     *
     * @param activity Current activity
     * @param product Product ID, that will be passed to the opening page.
     *
     * @see #subscribe(Activity, String, Consumer)
     */
    @Deprecated
    public abstract void subscribe(Activity activity, String product);

    /**
     * This function allows you to open the MyGames website page, where Subscription project
     * can be managed.
     *
     * @param activity Current activity
     * @param product Product ID, that will be passed to the opening page.
     * @param error callback to receive the MRGSError object when method executed.
     */
    @Deprecated
    public abstract void subscribe(Activity activity, String product, Consumer<MRGSError> error);

    /**
     * This function allows you to open the MyGames website page custom and
     * secure user authorization.
     *
     */
    public abstract void openHub();

    /**
     * This function allows you to open the MyGames website page custom and
     * secure user authorization.
     *
     * @param page the type HUB page to open
     *
     */
    public abstract void openHub(MRGSMyGamesHubPage page);

    /**
     * This function allows you to open the MyGames website page custom and
     * secure user authorization.
     *
     * @param page the type HUB page to open
     * @param path custom path addition.
     *
     */
    public abstract void openHub(MRGSMyGamesHubPage page, String path);

    /**
     * If the settings page is customly displayed - if it is opened hidden,
     * without any marks of my.games brand - you can turn that hiding on by the call of this method.
     * During the call of the method WebView instead of Chrome will open during authorization.
     *
     * By default it is false
     *
     * @param shouldHideBrandOccurrences tells if the hiding of the "my.games"
     *                                   can be hidden during the authorization.
     */
    public abstract void setHideBrandOccurrences(boolean shouldHideBrandOccurrences);

    /**
     * Method describes if a system should hide brand signs during
     * authorization process via MyGames.
     *
     * By default it is false
     *
     * @return Tells if MyGames brand signs can be hidden or not.
     */
    public abstract boolean shouldHideBrandOccurrences();

    /**
     * @param network Show login button first.
     */
    public abstract void setPrimaryNetwork(String network);

    /**
     * @param networks List of hidden login buttons.
     */

    public abstract void setExcludedNetworks(List<String> networks);

    /**
     * This function set the logic work login method
     * Some times you should call login method in onCreate of activity
     * For this case you should set true to {@code ignoreCachedSession} value
     * In this time the system open browser every time
     *
     * By default it is false
     * Where value false means login by cache
     *
     * @param ignoreCachedSession logic work login method
     */
    public abstract void setIgnoreCachedSession(boolean ignoreCachedSession);

    /**
     * By default it is false
     *
     * @return True if the cached session is ignored during login
     */
    public abstract boolean shouldIgnoreCachedSession();

    /**
     * Gets the credentials after a subscription logs the user in. An implementation may hold the
     * result until a listener is set, so it can arrive long after the subscription.
     */
    public interface OnSubscriptionListener {
        void onSubscribed(MRGSCredentials credentials);
    }
}
