/*
 * Wraps the Facebook Android SDK for a plugin host: login and logout, permission checks and
 * requests, link and photo sharing, game requests, app invites, Graph queries for friends and user
 * info, and purchase logging, with every outcome reported through the FacebookCallbacks object.
 * setPlatformEnvironmentAndCallbacks must run first, then init, which builds the CallbackManager,
 * share dialog, callbacks, event logger and user-info map that later methods depend on. SDK
 * results reach this class only when the host forwards onActivityResult to the CallbackManager. An
 * access-token tracker keeps mAccessToken current and starts friend and user-info queries whenever
 * a token appears. Publish reauthorization spans requestPermission and the login callback through
 * shared pending state, and the pending flag survives activity recreation via onSaveInstanceState.
 */
package com.nordanix.plugins.asocial.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.util.Common;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookImpl {
	private final Logger mLog = LoggerFactory.getLogger("com.nordanix.plugins.asocial.facebook.FacebookImpl");
	
	private ASocialPlatformEnvironment 	mPlatformEnvironment;
	private FacebookCallbacks			mCallbacks;		
																		
	/**
	 * Permission checked by publishStory; requestPermission compares against it to choose the
	 * publish-login path and stash the content.
	 */
	private final String PUBLISH_PERMISSION = "publish_actions";
	/**
	 * Bundle key used by onSaveInstanceState to store the pending flag and by init to read it back
	 * from ASocial.mSavedInstanceState.
	 */
	private final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	/**
	 * Written by post(Bundle, boolean) and read only by publishStory, which works on a copy of it.
	 */
	private Bundle	mPostFeedBundle	= null;
	private boolean mShowFeedDialog	= false;
	private String  mAppID			= null;
	/**
	 * Cached current token; null means logged out. Set by init, replaced by the tracker on every
	 * change and cleared by logout.
	 */
	private AccessToken mAccessToken = null;
	/**
	 * Set together with mPendingShareContent in requestPermission and cleared together with it by
	 * the login callback.
	 */
	private boolean mPendingPublishReauthorization = false;
	/**
	 * Created in init and filled by onUserInfoRequestComplete; entries persist across logins and
	 * are overwritten key by key.
	 */
	private HashMap<String, String> mUserInfo = null;
	private CallbackManager mCallbackManager = null;
	private AccessTokenTracker mAccessTokenTracker = null;
	private ShareDialog mShareDialog = null;
	private FacebookCallback<Sharer.Result> mShareCallback = null;
	private AppEventsLogger mEventLogger = null;
	private ShareContent mPendingShareContent = null;
	
	/**
	 * Must be called before init, since init and most other methods dereference both fields.
	 */
	public void setPlatformEnvironmentAndCallbacks(ASocialPlatformEnvironment platformEnvironment, FacebookCallbacks callbacks) {
		mPlatformEnvironment = platformEnvironment;
		mCallbacks = callbacks;
	}
	
	public void init(String applicationId) {		
		mLog.trace("init({})", applicationId);
		
		FacebookSdk.setApplicationId(applicationId);
		FacebookSdk.sdkInitialize(mPlatformEnvironment.getCurrentActivity());
		mCallbackManager = CallbackManager.Factory.create();
		// One login callback serves both ordinary login and publish reauthorization;
		// mPendingPublishReauthorization decides which. Ordinary logins report "OPENED" or
		// "CLOSED_LOGIN_FAILED" to mCallbacks.
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				if (mPendingPublishReauthorization) {
					ShareContent content = mPendingShareContent;
					// State is cleared before sharing so each stashed content is shared at most
					// once; the result then arrives through mShareCallback as a post-feed event
					// instead of a login event.
					mPendingPublishReauthorization = false;
					mPendingShareContent = null;
					if (content != null) {
						ShareApi.share(content, mShareCallback);
					}
					return;
				}
				mCallbacks.onFacebookLoginComplete("OPENED");
			}

			@Override
			public void onCancel() {
				if (mPendingPublishReauthorization) {
					mPendingPublishReauthorization = false;
					mPendingShareContent = null;
					return;
				}
				mCallbacks.onFacebookLoginComplete("CLOSED_LOGIN_FAILED");
			}

			@Override
			public void onError(FacebookException e) {
				if (mPendingPublishReauthorization) {
					mPendingPublishReauthorization = false;
					mPendingShareContent = null;
					return;
				}
				mCallbacks.onFacebookLoginComplete("CLOSED_LOGIN_FAILED");
			}
		});
					
		// Every token change replaces mAccessToken, including with null. A non-null token also
		// updates mAppID and starts two friend-list queries and a user-info query, whose results
		// reach mCallbacks asynchronously.
		mAccessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(
					AccessToken oldAccessToken,
					AccessToken currentAccessToken) {
				// Set the access token using 
				// currentAccessToken when it's loaded or set.
				mAccessToken = currentAccessToken;
				if (mAccessToken != null) {
		    		mAppID = mAccessToken.getApplicationId();
		    		getUserFriends("friends");
		    		getUserFriends("invitable_friends");
		    		retrieveUserInfo();
		    	}
			}
		};
		mAccessTokenTracker.startTracking();
	    // Seeds the cache with any token already present at init, so login() can see an existing
	    // session without waiting for a tracker event.
	    mAccessToken = AccessToken.getCurrentAccessToken();

	    mShareDialog = new ShareDialog(mPlatformEnvironment.getCurrentActivity());
	    // Shared by the share dialog and by the direct ShareApi.share calls in publishStory and
	    // the login callback, so both paths report through the same onFacebookPostFeed* methods.
	    mShareCallback = new FacebookCallback<Sharer.Result>() {
			@Override
			public void onCancel() {
				mCallbacks.onFacebookPostFeedCancelled();
			}
			@Override
			public void onError(FacebookException error) {
				mCallbacks.onFacebookPostFeedFailed(error);
			}
			@Override
			public void onSuccess(Sharer.Result result) {
				mCallbacks.onFacebookPostFeedComplete(result.getPostId());
			}
	    };
	    mShareDialog.registerCallback(mCallbackManager, mShareCallback);

	    // Only the flag is restored; mPendingShareContent is not saved, so after recreation a
	    // successful login just clears the flag, shares nothing and reports no login event.
	    if (ASocial.mSavedInstanceState != null) {
	    	mPendingPublishReauthorization = ASocial.mSavedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
	    }
	    
	    mEventLogger = AppEventsLogger.newLogger(mPlatformEnvironment.getCurrentActivity());
	    mUserInfo = new HashMap<String,String>();
	}
	
	public void login() {
		mLog.trace("login()");
		
		// Login starts only with no cached token; a second call, or a call after the tracker set a
		// token, produces no login callback.
		if (mAccessToken == null) {
			mLog.debug("mAccessToken is null - logging in");
			// Asks only for read permissions. The login behavior is set on the shared LoginManager
			// instance, so it also applies to later logins started by requestPermission.
			LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK).logInWithReadPermissions(mPlatformEnvironment.getCurrentActivity(), Arrays.asList("public_profile", "user_friends"));
		}
	    else {
	    	mLog.debug("mAccessToken is not null - already logged in");
	    }
	}
	
	public void logout() {
		mLog.trace("logout()");
		
		// mAppID becomes "" here, while before any token has arrived it is null, so getAppID can
		// return either.
		mAppID = "";
		if (mAccessToken != null) {
			LoginManager.getInstance().logOut();
		}
		mAccessToken = null;
	}
	
	public void request(Bundle params) {
		mLog.trace("request({})", params);
		
		showGameRequestDialog(params);
	}
	
	public void requestPermission(String permission) {
		requestPermission(permission, null);
	}
	
	public void sendInvite(final String applicationLink, final String previewImageURL) {
		mLog.trace("sendInvite({})", applicationLink, previewImageURL);
		
		// When the invite dialog cannot be shown, nothing is reported to mCallbacks.
		if (AppInviteDialog.canShow()) {
			AppInviteContent content = new AppInviteContent.Builder()
					.setApplinkUrl(applicationLink)
					.setPreviewImageUrl(previewImageURL)
					.build();
			AppInviteDialog.show(mPlatformEnvironment.getCurrentActivity(), content);
		}
		else {
			mLog.debug("AppInviteDialog.canShow() is false - returning without showing AppInviteDialog");
		}
	}
	
	public boolean hasPermission(String permission) {
		mLog.trace("hasPermission({})", permission);
		
	    boolean hasPermission = false;
	    // Exact string match against the granted set; without a token or permission set the answer
	    // is false.
	    if (mAccessToken != null && mAccessToken.getPermissions() != null) {
            hasPermission = mAccessToken.getPermissions().contains(permission);
        }
        else {
    		mLog.debug("mAccessToken or mAccessToken.getPermissions() is null - returning false");
        }
	    return hasPermission;
	}
	
	public void post(Bundle params, final boolean showFeedDialog) {
		mLog.trace("post({}, {})", params, showFeedDialog);
		
		mPostFeedBundle		= params;
		mShowFeedDialog 	= showFeedDialog;
		
		// Without a token the params are still stored, but nothing is published and no callback
		// fires.
		if (mAccessToken != null) {
	    	publishStory();
	    } else {
    		mLog.debug("mAccessToken is null - returning without publishing");
	    }
	}
	
	public void retrieveUserInfo() {
		mLog.trace("retrieveUserInfo()");
		
		if (mAccessToken == null || mAccessToken.getUserId() == null || mAccessToken.getUserId().isEmpty()) {
			mLog.debug("mAccessToken is null or mAccessToken.getUserId() is null or empty - returning");
			return;
		}
		
		Bundle bundle = new Bundle();	
		// Each field returned by this query becomes a key in mUserInfo.
		bundle.putString("fields", "id,name,token_for_business");
        
        final GraphRequest request = new GraphRequest(mAccessToken, "/" + mAccessToken.getUserId(), bundle, HttpMethod.GET,
            new GraphRequest.Callback() {
        		public void onCompleted(GraphResponse response) {
                	onUserInfoRequestComplete(response);
                }
            });
        
        // The request is built here but executed through Common.runOnUIThread; its callback then
        // hands the response to onUserInfoRequestComplete.
        Common.runOnUIThread(new Runnable() {
			public void run() {
				request.executeAsync();
			}
        });

    }
	
	/**
	 * A Graph error or a missing JSON body reports failure. Otherwise every top-level key is
	 * copied as a string into mUserInfo, and success is reported even if some keys failed to
	 * parse; for example {"id":"42","name":"N"} stores id→42 and name→N.
	 */
	public void onUserInfoRequestComplete(GraphResponse response) {
		mLog.trace("onUserInfoRequestComplete({})", response);
		
		if (response.getError() != null) {
			mCallbacks.onUserInfoRetrievalFailed(response.getError().getErrorMessage());
        }
		else {
			JSONObject responseObject = response.getJSONObject();
	        if (responseObject == null) {
	        	mCallbacks.onUserInfoRetrievalFailed("responseObject is null");
	        	return;
	        }
	        
	        Iterator<String> it = responseObject.keys();
			while (it.hasNext()) {
		        String key = it.next();
		        try {
					mUserInfo.put(key, responseObject.getString(key));
				}
				catch (Exception e) {
					mLog.error("Error parsing user info", e);
				}
		    }   

	        mCallbacks.onUserInfoRetrievalSuccess();
		}
	}
	
	/**
	 * After init a missing key yields null, not ""; "" is returned only when init has not run.
	 */
	public String getUserInfo(String key) {
		if (mUserInfo != null) {
			return mUserInfo.get(key);
		}
		
		return "";
	}

	public String getAppID() {
		return mAppID;
	}

	public String getAccessToken() {
		// Returns "" rather than null when logged out.
		return (mAccessToken != null) ? mAccessToken.getToken() : "";
	}
	
	public void onResume() {
		mLog.trace("onResume()");
	}
	
	public void onPause() {
		mLog.trace("onPause()");
	}
	
	public void onDestroy() {
		mLog.trace("onDestroy()");
		// Stopping the tracker ends updates to mAccessToken; nulling it makes a repeated onDestroy
		// a no-op.
		if (mAccessTokenTracker != null) {
			mAccessTokenTracker.stopTracking();
			mAccessTokenTracker = null;
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mLog.trace("onActivityResult({}, {}, {})", requestCode, resultCode, data);
		
		// Before init there is no manager, so login, share and request results arriving here are
		// dropped.
		if (mCallbackManager != null) {
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		mLog.trace("onSaveInstanceState({})", savedInstanceState);
		
		// Only the pending flag is stored; the bundle is then handed to ASocial even when null.
		if (savedInstanceState != null) {
			savedInstanceState.putBoolean(PENDING_PUBLISH_KEY, mPendingPublishReauthorization);	
		}
		ASocial.SetBundleInstance(savedInstanceState);
	}
	
	public void logPurchase(double price, String currencyCode) {
		mLog.trace("logPurchase({}, {})", price, currencyCode);
		
		if (mEventLogger != null) {
			// Does nothing before init. Currency.getInstance throws IllegalArgumentException for
			// an unknown code; price 1.99 with "USD" logs BigDecimal 1.99, since valueOf goes
			// through the double's string form.
			mEventLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currencyCode));
		}
	}
	
	
	public void postPhoto(File photo) {
		mLog.trace("postPhoto()", photo);

		if (photo == null) {
			mLog.debug("photo is null - returning");
			return;
		}
		
        // Photos always go through the share dialog, so publish permission is never checked on
        // this path.
        Uri imageUri = Uri.fromFile(photo);
        SharePhoto sharePhoto = new SharePhoto.Builder()
        	.setImageUrl(imageUri)
        	.build();
        SharePhotoContent photoContent = new SharePhotoContent.Builder()
        	.addPhoto(sharePhoto)
        	.build();
        
		post(photoContent);
	}
	
	public void publishStory() {
		mLog.trace("publishStory()");
		
		if (mPostFeedBundle == null) {
			mLog.debug("mPostFeedBundle is null - returning");
			return;
		}
		
		// Builds the share content from the stored params; null params mean post(Bundle, boolean)
		// was never called.
		Bundle bundle = new Bundle(mPostFeedBundle);
		
		ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        if (mShowFeedDialog) {
            // If we're showing the dialog, set the quote to the caption text.
            builder.setQuote(getStringFromBundle(bundle, "caption", ""));
        }
        
        // A missing or empty "link" leaves the content URL unset, because getStringFromBundle maps
        // both to the default "".
        if (!getStringFromBundle(bundle, "link", "").equals("")) {
        	builder.setContentUrl(Uri.parse(getStringFromBundle(bundle, "link", "")));
        }
        
        ShareLinkContent shareLinkContent = builder.build();
        
        // If the user opted for the dialog to be shown, use it.
		if (mShowFeedDialog) {
			post(shareLinkContent);
		}
		else {
			// Otherwise, do a request (and ask for reauthorization if needed).
			if (hasPermission(PUBLISH_PERMISSION)) {
				ShareApi.share(shareLinkContent, mShareCallback);
			}
			else {
				// The built content is stashed so the login callback can share it once publish
				// permission is granted.
				requestPermission(PUBLISH_PERMISSION, shareLinkContent);
			}
		}
	}
	
	public void post(ShareContent content) {
		mLog.trace("post({})", content);
		// Null only before init, in which case nothing is shown and no callback fires.
		if (mShareDialog == null) {
			mLog.debug("mShareDialog is null - returning");
			return;
		}

		mShareDialog.show(content);
	}
	
	/**
	 * Two independent queries; each result arrives separately through onFriendsListRetrieved,
	 * tagged with its request type.
	 */
	public void getFriends() {
		getUserFriends("friends");
		getUserFriends("invitable_friends");
	}

	private void requestPermission(String permission, final ShareContent content) {
		mLog.trace("requestPermission({}, {})", permission, content);
		
		// Permissions can only be added to an existing session, so with no token this does
		// nothing.
		if (mAccessToken == null || mAccessToken.getPermissions() == null) {
			mLog.debug("mAccessToken or mAccessToken.getPermissions() is null - returning without requesting permissions");
			return;
		}
		
		Set<String> permissions = mAccessToken.getPermissions();
		// An already granted permission starts no login, and any content passed in is not shared
		// here.
		if (!isSubsetOf(Arrays.asList(permission), permissions)) {
			if (permission.equals(PUBLISH_PERMISSION)) {
				// On success the login callback from init shares the pending content. Cancel and
				// error report nothing to mCallbacks.
				mPendingShareContent = content;
				mPendingPublishReauthorization = true;
				LoginManager.getInstance().logInWithPublishPermissions(mPlatformEnvironment.getCurrentActivity(), Arrays.asList(permission));
			}
			else {
				LoginManager.getInstance().logInWithReadPermissions(mPlatformEnvironment.getCurrentActivity(), Arrays.asList(permission));
			}
		}
	}
	
	/**
	 * Only "friends" and "invitable_friends" are accepted; each maps to its own Graph path, and
	 * only the friends query requests fields.
	 */
	private void getUserFriends(final String requestType) {
		if (requestType == null) {
			return;
		}
		
	    Bundle parameters = new Bundle();
	    String requestPath = "";
	    // Only friends can get the "fields" bundle.
	    if (requestType.equals("friends")) {
	    	parameters.putString("fields", "id,name,picture"); 
	    	requestPath = "me/friends";
	    }
	    else if (requestType.equals("invitable_friends")) {
	    	requestPath = "me/invitable_friends";
	    	parameters = null;
	    }
	    else {
	    	// Thrown synchronously; the internal callers pass only the two known types.
	    	throw new IllegalArgumentException(String.format("Unknown request type: %s", requestType));
	    }
	    
    	// Captures mAccessToken as it is now, so a later token change does not affect this
    	// request.
    	final GraphRequest request = new GraphRequest(mAccessToken, requestPath, parameters, HttpMethod.GET,
            new GraphRequest.Callback() {
        		public void onCompleted(GraphResponse response) {
                	// A response without JSON is ignored, and a body without "data" makes
                	// getJSONArray throw, which is only logged; neither case reaches mCallbacks.
                	try {
                		JSONObject object = response.getJSONObject();
                		if (object != null) {
	                		JSONArray array = object.getJSONArray("data");
	                		if (array != null) {
	                			mCallbacks.onFriendsListRetrieved(array, requestType);
	                		}
                		}
                	} catch (Exception e) {
                		mLog.error("Error while reading JSON object", e);
                	}
                }
            });
        
        Common.runOnUIThread(new Runnable() {
			public void run() {
				request.executeAsync();
			}
        });
	}
	
	/**
	 * True when every element of subset is in superset; an empty subset gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
	
	/**
	 * A new dialog and callback are registered on the shared CallbackManager on every call. On
	 * success the recipient ids are reported first, when present, and then completion.
	 */
	private void showGameRequestDialog(Bundle params) {
        GameRequestDialog requestDialog = new GameRequestDialog(mPlatformEnvironment.getCurrentActivity());
        requestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            public void onCancel() {
                mCallbacks.onFacebookRequestCancelled();
            }

            public void onSuccess(GameRequestDialog.Result result) {
            	if (result != null && result.getRequestRecipients() != null) {
            		// The recipient collection is copied into a String[] via Arrays.copyOf with
            		// String[].class.
            		Object[] idsObject = result.getRequestRecipients().toArray();
            		mCallbacks.onInvitedFriendList(Arrays.copyOf(idsObject, idsObject.length, String[].class));
            	}
            	mCallbacks.onFacebookRequestComplete();
            }

            public void onError(FacebookException error) {
                mCallbacks.onFacebookRequestFailed(error);
            }

        });
        
        // Content is null only for a null bundle; the dialog is then never shown and no callback
        // fires.
        GameRequestContent content = createGameRequestContentFromBundle(params);
        if (content != null) {
        	requestDialog.show(content);
        }
    }
	
	/**
	 * Keys are handled in the bundle's iteration order; unknown keys are only logged, and missing
	 * or empty string values become "".
	 */
	private GameRequestContent createGameRequestContentFromBundle(final Bundle bundle) {
		if (bundle == null || bundle.keySet() == null) {
			return null;
		}

		Set<String> keys = bundle.keySet();
		GameRequestContent.Builder builder = new GameRequestContent.Builder();
		for(String key : keys) {
			switch (key) {
				case "to": {
					// Only an exact "to" key triggers this, and it then gathers every key starting
					// with "to"; keys "to" and "to1" give two recipients, while "to1" alone hits
					// the default case and sets none.
					builder.setRecipients(Arrays.asList(buildInvitedFriendList(bundle)));
				} break;
				case "object_id": {
					builder.setObjectId(getStringFromBundle(bundle, "object_id", ""));
				} break;
				case "message": {
					builder.setMessage(getStringFromBundle(bundle, "message", ""));
				} break;
				case "action_type": {
					// An unknown or empty action type yields null, and the builder's action type
					// is left unset.
					GameRequestContent.ActionType actionType = convertStringToActionType(getStringFromBundle(bundle, "action_type", ""));
					if (actionType != null) {
						builder.setActionType(actionType);
					}
				} break;
				case "filters": {
					GameRequestContent.Filters filter = convertStringToFilter(getStringFromBundle(bundle, "filters", ""));
					if (filter != null) {
						builder.setFilters(filter);
					}
				} break;
				case "title": {
					builder.setTitle(getStringFromBundle(bundle, "title", ""));
				} break;
				default:
					mLog.debug("No cases fit for key \"" + key + "\"");
			}
		}
		
		return builder
			.build();
	}
	
	/**
	 * Maps exactly "app_users" and "app_non_users"; anything else, including null or "", returns
	 * null.
	 */
	private GameRequestContent.Filters convertStringToFilter(String filter) {
        GameRequestContent.Filters returnValue = null;
        if (filter != null && !filter.isEmpty()) {
            switch (filter) {
                case "app_users": {
                	returnValue = GameRequestContent.Filters.APP_USERS;
                } break;
                case "app_non_users": {
                	returnValue = GameRequestContent.Filters.APP_NON_USERS;
                } break;
                default: mLog.debug("No cases fit for filter \"" + filter + "\"");
            }
        }
        return returnValue;
    }
	
	/**
	 * Accepts only the lowercase strings "askfor", "send" and "turn"; anything else returns null.
	 */
	private GameRequestContent.ActionType convertStringToActionType(String actionType) {
        GameRequestContent.ActionType returnValue = null;
        if (actionType != null && !actionType.isEmpty()) {
            switch (actionType) {
                case "askfor": {
                	returnValue = GameRequestContent.ActionType.ASKFOR;
                } break;
                case "send": {
                	returnValue = GameRequestContent.ActionType.SEND;
                } break;
                case "turn": {
                	returnValue = GameRequestContent.ActionType.TURN;
                } break;
                default: mLog.debug("No cases fit for actionType \"" + actionType + "\"");
            }
        }
        return returnValue;
    }
	
	/**
	 * Collects the value of every key with the "to" prefix, each cast to String, in iteration
	 * order.
	 */
	private String[] buildInvitedFriendList(final Bundle params) {
		List<String> list = new ArrayList<>();
		Set<String> keys = params.keySet();
		for(String key : keys) {
			if (key.startsWith("to")) {
				list.add((String) params.get(key));
			}
		}
        return list.toArray(new String[list.size()]);
    }
	
	/**
	 * Missing keys and empty strings both yield def; for example "link" mapped to "" returns the
	 * default.
	 */
	private String getStringFromBundle(final Bundle bundle, final String key, final String def) {
        final String value = bundle.getString(key);
        return TextUtils.isEmpty(value) ? def : value;
    }
}
