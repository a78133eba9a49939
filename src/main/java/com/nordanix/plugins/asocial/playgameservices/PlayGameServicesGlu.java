/*
 * Static entry points that forward game-service requests to one shared PlayGameServicesImpl held
 * in pgsHandle. The constructor must run first: it stores the platform environment that nearly
 * every method uses to reach the current activity, and it passes the callbacks to the impl. Init
 * then creates the handle and initializes its client on the UI thread. Most calls do nothing, or
 * return an empty default ("", 0, false or an empty array), unless the handle exists and its
 * client is connected. Achievement and leaderboard names are looked up as Android string resources
 * whose values are the IDs sent to the service, and when the client is not connected some calls
 * show a dialog offering sign-in.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.basegameutils.BaseGameImpl;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayGameServicesGlu 
{
	/**
	 * Static, so every instance shares it and the last constructor call wins; until a constructor
	 * runs it is null and any method that reaches the activity through it fails.
	 */
	private static ASocialPlatformEnvironment mPlatformEnvironment;

	private static final Logger sLog = LoggerFactory.getLogger(PlayGameServicesGlu.class);
	/**
	 * Stays null until Init runs, so each method treats null as "not initialized" and returns
	 * early or returns its default value.
	 */
	private static PlayGameServicesImpl pgsHandle = null;
	/**
	 * Stored in the private "asocial" preferences: SignIn writes true and SignOut writes false.
	 */
	private static final String SHAREDPREF_KEY_PGS_LOGIN = "GGS_AutoLogin";

	public PlayGameServicesGlu(ASocialPlatformEnvironment platformEnvironment, PlayGameServicesCallbacks callbacks) {
		sLog.trace("PlayGameServicesGlu({}, {})", platformEnvironment, callbacks);

		mPlatformEnvironment = platformEnvironment;
		// This static setup happens before Init creates the impl instance, so the callbacks are
		// already in place when that instance is built.
		PlayGameServicesImpl.setPlatformEnvironmentAndCallbacks(platformEnvironment, callbacks);
	}

	public static void Init(final int options) {
        // Create the Google Api Client with access to Plus and Games
        final int clientsToUse = options & BaseGameImpl.CLIENT_GAMES;
        // The handle is assigned right away, before its own Init runs on the UI thread, so the
        // null checks elsewhere pass from this point on. Calling Init again replaces the handle,
        // which also resets its hasDisplayedWarning flag.
        pgsHandle = new PlayGameServicesImpl();

        // The client itself is initialized on the UI thread
        mPlatformEnvironment.getCurrentActivity ().runOnUiThread ( new Runnable ()
        {
            public void run ()
            {
                // Runs later on the UI thread with the captured mask.
                pgsHandle.Init(clientsToUse);
            }
        } );
	}

	// Session
	public static void onStart() {
		if (pgsHandle != null) {
			pgsHandle.onStart();
		}
	}
	public static void onStop() {
		if (pgsHandle != null) {
			pgsHandle.onStop();
		}
	}	
	public static void onResume() {
		if (pgsHandle != null) {
			pgsHandle.onResume();
		}
	}	

	// Common
	public static void onActivityResult(int resultCode, int requestCode, Intent intent) {
		if (pgsHandle != null) {
			pgsHandle.onActivityResult(resultCode, requestCode, intent);
		}
	}
	/**
	 * Returns the Google Play services status code for the current activity. It needs the
	 * constructor to have run but not Init.
	 */
	public static int IsPlayGameServicesAvailable() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(mPlatformEnvironment.getCurrentActivity());
	}
	public static void SignIn() {
		if (pgsHandle != null) {
			// The sign-in call and the preference write both run on the UI thread, in that order.
			mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pgsHandle.SignIn();
					
					// When attempting to sign in, create a shared preference so we try to sign in next time.
					SharedPreferences settings = mPlatformEnvironment.getCurrentActivity().getSharedPreferences("asocial", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
		        	editor.putBoolean(SHAREDPREF_KEY_PGS_LOGIN, true);
		        	// commit writes synchronously, so the value is on disk before the runnable
		        	// returns.
		        	editor.commit();
				}
			});
		}
	}
	
	public static void SignOut() {
        if ( pgsHandle != null ) {
			mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// When signing out, clear the shared preference so we don't sign in automatically next time.
					SharedPreferences settings = mPlatformEnvironment.getCurrentActivity().getSharedPreferences("asocial", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
		        	editor.putBoolean(SHAREDPREF_KEY_PGS_LOGIN, false);
		        	editor.commit();

		        	pgsHandle.signOut();
				}
			});
		}
	}
	
	/**
	 * Returns "" when there is no handle or no connection, so callers cannot tell "not signed in"
	 * from an empty ID.
	 */
	public static String GetCurrentPlayerID() {
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) {
			return pgsHandle.GetCurrentPlayerID();
		} else {
			return "";
		}
	}

	/**
	 * Like the two leaderboard loaders below, this does nothing at all when the client is not
	 * connected.
	 */
	public static void LoadTopScores (final String leaderBoardID, int leaderBoardTimeSpan, int leaderBoardCollection, int maxResults) {
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) {
			pgsHandle.LoadTopScores(leaderBoardID, leaderBoardTimeSpan, leaderBoardCollection, maxResults);
		}
	}

	public static void PlayerCenteredScores (final String leaderBoardID, int leaderBoardTimeSpan, int leaderBoardCollection, int maxResults) {
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) {
			pgsHandle.PlayerCenteredScores(leaderBoardID, leaderBoardTimeSpan, leaderBoardCollection, maxResults);
		}
	}

	public static void LoadPlayerLeaderboardScore(final String leaderBoardID, int leaderBoardTimeSpan, int leaderBoardCollection) {
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) {
			pgsHandle.LoadPlayerLeaderboardScore(leaderBoardID, leaderBoardTimeSpan, leaderBoardCollection);
		}
	}

	/**
	 * Returns 0 when disconnected, so a caller that loops over indices up to this count reads
	 * nothing.
	 */
	public static int GetCountForRetrievedLeaderboards(final String leaderBoardID) {
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) {
			return pgsHandle.GetCountForRetrievedLeaderboards(leaderBoardID);
		} else {
			return 0;
		}
	}

	public static String GetLeaderboardInfoForIndex(String leaderBoardID, int index) {
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) {
			return pgsHandle.GetLeaderboardInfoForIndex(leaderBoardID, index);
		} else {
			return "";
		}
	}

	/**
	 * The flag is forwarded only while connected; otherwise the conflict is left unresolved.
	 */
	public static void ResolveConflict ( boolean currentIsValid ) {
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) {
			pgsHandle.resolveConflict( currentIsValid );
		}
	}

	/**
	 * Unlike most methods here, it logs an error when called before Init, then returns false.
	 */
	public static boolean SignedIn() {
		if (pgsHandle == null)
		{
			sLog.error("SignedIn(), called before Init()");				
			return false;
		}
		else
			return pgsHandle.isGoogleApiClientConnected();
	}
	
	public static String GetDisplayName() 
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) {
			return pgsHandle.GetDisplayName();
		} else {
			return "";
		}
	}

	public static void OnDestroy() {
		if (pgsHandle != null) {
			pgsHandle.onDestroy();
		}
	}

	// Achievements
	public static void UpdateAchievement(String resourceName, float percentComplete, boolean silent){
		if (pgsHandle == null)
		{
			sLog.error("UpdateAchievement(), called before Init()");				
			return;
		}
		if (pgsHandle.isGoogleApiClientConnected())
		{
			int resourceID = 0;
			resourceID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(resourceName, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
			// getIdentifier returns 0 when no string resource has that name; the update is then
			// skipped and only logged.
			if(resourceID != 0)
			{
				String uniqueAchievementID = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceID);
				pgsHandle.UpdateAchievement(uniqueAchievementID, percentComplete);
			}
			else
			{
				sLog.error("Unable to find resourceID for achievementID = " + resourceName + " Will not be updating this achievement at this point.");
			}
		}
		else
		{
			// If we haven't displayed a warning yet, display one.
			if (pgsHandle.hasDisplayedWarning == false && silent == false) {
				// hasDisplayedWarning lives on the handle and is shared by UpdateAchievement,
				// LoadAchievements, UnlockAchievement and SubmitScore, so after one of them shows
				// the dialog, none of the four shows it again for this handle.
				pgsHandle.hasDisplayedWarning = true;
				DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"), GetStringUsingResourceName("achievements_not_available_message"));
			}
		}
	}
	
	/**
	 * When disconnected it follows the same one-time, non-silent warning rule as
	 * UpdateAchievement.
	 */
	public static void LoadAchievements(boolean silent) {
		if (pgsHandle == null)
		{
			sLog.error("LoadAchievement(), called before Init()");				
			return;
		}
		if (pgsHandle.isGoogleApiClientConnected()) {
			pgsHandle.LoadAchievements();
		} else {
			if (pgsHandle.hasDisplayedWarning == false && silent == false) {
				pgsHandle.hasDisplayedWarning = true;
				DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"), GetStringUsingResourceName("achievements_not_available_message"));
			}
		}
	}
	
	/**
	 * Does not check the connection. It resolves the resource name and asks the impl, and returns
	 * 0.0f when there is no handle or no such resource.
	 */
	public static float GetAchievementProgress(String resourceName) {
		if (pgsHandle == null)
		{
			sLog.error("GetAchievementProgress(), called before Init()");
			return 0.0f;
		}

		int resourceID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(resourceName, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
		if(resourceID != 0) {
			String uniqueAchievementID = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceID);
			return pgsHandle.GetAchievementProgress(uniqueAchievementID);
		} else { 
			sLog.error("Unable to find resourceID for achievementID = " + resourceName + " Will not be updating this achievement at this point.");
			return 0.0f;
		}
	}
	
	/**
	 * Resolves the name as UpdateAchievement does, but unlocks directly through the handle's API
	 * client instead of going through an impl method.
	 */
	public static void UnlockAchievement(String resourceName, boolean silent){
		sLog.trace("UnlockAchievement({}, {})", resourceName, silent);
		
		if (pgsHandle == null)
		{
			sLog.error("UnlockAchievement(), called before Init()");				
			return;
		}
		if (pgsHandle.isGoogleApiClientConnected())
		{
			int resourceID = 0;
			resourceID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(resourceName, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
			if(resourceID != 0)
			{
				String uniqueAchievementID = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceID);
				// Nothing waits on this call or checks its result; the unlock is sent and the
				// method returns.
				Games.Achievements.unlock(pgsHandle.mHelper.getApiClient(), uniqueAchievementID);
			}
			else
			{
				sLog.error("Unable to find resourceID for achievementID = " + resourceName + " Will not be updating this achievement at this point.");
			}
		}
		else
		{
			// If we haven't displayed a warning yet, display one.
			if (pgsHandle.hasDisplayedWarning == false && silent == false) {
				pgsHandle.hasDisplayedWarning = true;
				DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"), GetStringUsingResourceName("achievements_not_available_message"));
			}
		}
	}
	
	// Leaderboard
	public static void SubmitScore(String leaderboardID, long score, boolean silent) {
		sLog.trace("SubmitScore({}, {}, {})", leaderboardID, score, silent);
		
		if (pgsHandle == null)
		{
			sLog.error("SubmitScore(), called before Init()");				
			return;
		}
		if (pgsHandle.isGoogleApiClientConnected())
		{		
			int resourceID = 0;
			resourceID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(leaderboardID, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
			if(resourceID != 0)
			{
				String uniqueLeaderboardID = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceID);
				Games.Leaderboards.submitScore(pgsHandle.mHelper.getApiClient(), uniqueLeaderboardID, score);
			}
			else
			{
				sLog.error("Unable to find resourceID for leaderboardID = " + leaderboardID + " Will not be updating this leaderboard at this point.");
			}
		}
		else
		{
			// If we haven't displayed a warning yet, display one.
			if (pgsHandle.hasDisplayedWarning == false && silent == false) {
				pgsHandle.hasDisplayedWarning = true;
				// Shares the achievement warning flag, so after an achievement warning has been
				// shown, no leaderboard warning is shown for this handle either, and the reverse
				// holds too.
				DisplaySignInMessage(GetStringUsingResourceName("leaderboards_not_available_title"), GetStringUsingResourceName("leaderboards_not_available_message"));
			}
		}
	}
	
	/**
	 * When disconnected, the dialog is shown on every call, because this path neither checks nor
	 * sets hasDisplayedWarning.
	 */
	public static void onShowAchievementsRequested() {
		if (pgsHandle == null)
		{
			sLog.error("onShowAchievementsRequested(), called before Init()");
			return;
		}
		if (pgsHandle.isGoogleApiClientConnected())
		{
			pgsHandle.onShowAchievementsRequested();
		}
		else
		{
			// display message saying "Achievements not available"
			DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"), GetStringUsingResourceName("achievements_not_available_message"));
		}
	}
	
	/**
	 * When disconnected, the dialog is shown on every call, just as for achievements.
	 */
	public static void onShowLeaderboardsRequested() {
		if (pgsHandle == null)
		{
			sLog.error("onShowLeaderboardsRequested(), called before Init()");
			return;
		}
		if (pgsHandle.isGoogleApiClientConnected())
		{
			pgsHandle.onShowLeaderboardsRequested();
		}
		else
		{
			// display message saying "Leaderboards not available"
			DisplaySignInMessage(GetStringUsingResourceName("leaderboards_not_available_title"), GetStringUsingResourceName("leaderboards_not_available_message"));
		}
	}
	
	/**
	 * Uses the gPlus_signedIn_title and gPlus_signedIn_message string resources, each "" if
	 * missing.
	 */
	public static void DisplaySignInMessage() {
		final String title = GetStringUsingResourceName("gPlus_signedIn_title"), message = GetStringUsingResourceName("gPlus_signedIn_message");
		DisplaySignInMessage(title,message);
	}
	
	/**
	 * Can be called from any thread because the dialog is built on the UI thread. A missing
	 * resource gives an empty title, message or button label rather than an error.
	 */
	public static void DisplaySignInMessage(final String title, final String message) {
		mPlatformEnvironment.getCurrentActivity ().runOnUiThread ( new Runnable ()
        {
                public void run ()
                {
        		    AlertDialog.Builder builder = new AlertDialog.Builder( mPlatformEnvironment.getCurrentActivity());
        		    builder.setTitle(title);
        		    builder.setMessage(message);

        		    builder.setPositiveButton(GetStringUsingResourceName("sign_in"), new DialogInterface.OnClickListener() {
        		        public void onClick(DialogInterface dialog, int which) {
        		        	// SignIn posts yet another runnable to the UI thread and records the
        		        	// auto-login preference as true.
        		        	SignIn();
        		        }
        		    });
        		    // The negative button uses the platform "no" string, and its listener is
        		    // empty, so the dialog just closes.
        		    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
        		        public void onClick(DialogInterface dialog, int which) {
        		        	
        		        }
        		    });

        		    builder.show();
                }
        } );		
	}
	
	/**
	 * Null-safe version of the connection check, returning false before Init.
	 */
	public static boolean isGoogleApiClientConnected()
	{
		if (pgsHandle != null)
			return pgsHandle.isGoogleApiClientConnected();
		else
			return false;
	}
	
	// Cloud Save
	public static void loadFromCloud() 
	{
		// Needs only the handle, not a connection; the cloud save calls below are guarded the same
		// way.
		if (pgsHandle != null)
			pgsHandle.loadFromCloud();
	}
	
	/**
	 * Returns null, not an empty array, before Init, so callers must check for null.
	 */
	public static byte[] GetcloudSave()
	{
		if (pgsHandle != null)
			return pgsHandle.GetcloudSave();
		else
			return null;
	}
	
	/**
	 * Also returns null before Init, unlike the String getters elsewhere, which return "".
	 */
	public static String GetDescriptor()
	{ 
		if (pgsHandle != null)
			return pgsHandle.getDescriptor();
		else
			return null; 
	}       
			
	/**
	 * All five arguments are passed to the impl unchanged; this method itself does not check their
	 * sizes.
	 */
	public static void saveToCloud ( final String descriptor, final byte[] data, final int[] indices, final int length, final int maxSize ) 
	{
		if (pgsHandle != null)
			pgsHandle.saveToCloud(descriptor, data, indices, length, maxSize);
 	}     


	/////////////////////
	// GIFT / WISHLIST 
	/////////////////////
    // Opens the gifting inbox UI
	public static void viewGiftingInbox()
	{
		// With no connection it returns without opening anything.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
		{
			pgsHandle.viewGiftingInbox();
		}
	}

	// Accepts a pending request
	public static void acceptPendingRequest( String requestId )
	{
		// The request is accepted only while connected; otherwise the call is dropped.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
		{
			pgsHandle.acceptPendingRequest(requestId);
		}		
	}

	// Sends a gift request to a group of players
	public static void sendGiftingRequest( int giftType, String payload, String maxRecipients, String[] excludeRecipients, int excludeRecipientsCount )
	{		
		// The arguments are forwarded unchanged, including maxRecipients as a String and the
		// exclusion list with its separate count.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 		
		{
			pgsHandle.sendGiftingRequest( giftType, payload, maxRecipients, excludeRecipients, excludeRecipientsCount );
		}
	}

	/**
	 * Returns a new empty array when disconnected, so callers can loop over it without a null
	 * check. The lookups below each take a request ID string.
	 */
	public static String[] getPendingAcceptedRequestIds()
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getPendingAcceptedRequestIds();
		else 
			return new String[0];
	}

	/**
	 * Returns false when disconnected, which looks the same as an unconsumed request.
	 */
	public static boolean getPendingAcceptedRequestisConsumedForIndex(String requestId)
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getPendingAcceptedRequestisConsumedForIndex(requestId);
		else
			return false;
	} 

	/**
	 * Returns 0 when disconnected.
	 */
	public static int getPendingAcceptedRequestTypeForIndex( String requestId )
	{ 
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			return pgsHandle.getPendingAcceptedRequestTypeForIndex(requestId);
		else
			return 0;
	}

	/**
	 * Returns "" when disconnected.
	 */
	public static String getPendingAcceptedRequestRequestIdForIndex( String requestId )
	{ 
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getPendingAcceptedRequestRequestIdForIndex(requestId);
		else
			return "";
	}

	/**
	 * Returns an empty array when disconnected.
	 */
	public static String[] getPendingAcceptedRequestPayloadForIndex( String requestId )
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getPendingAcceptedRequestPayloadForIndex(requestId);
		else
			return new String[0];
	}

	/**
	 * Returns "" when disconnected.
	 */
	public static String getPendingAcceptedRequestSenderDisplayNameForIndex( String requestId )
	{ 
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getPendingAcceptedRequestSenderDisplayNameForIndex(requestId);
		else
			return "";
	}

	/**
	 * Returns "" when disconnected.
	 */
	public static String getPendingAcceptedRequestSenderPlayerIdForIndex( String requestId )
	{ 
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getPendingAcceptedRequestSenderPlayerIdForIndex(requestId);
		else
			return "";
	}

	/**
	 * Returns 0L when disconnected, so a zero timestamp can also mean no data.
	 */
	public static long getPendingAcceptedRequestCreationTimestampForIndex( String requestId )
	{ 
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getPendingAcceptedRequestCreationTimestampForIndex(requestId);
		else
			return 0L;
	}

	/**
	 * The int literal 0 widens to a long 0, the same default as the other timestamp getters.
	 */
	public static long getPendingAcceptedRequestExpirationTimestampForIndex( String requestId )
	{ 
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getPendingAcceptedRequestExpirationTimestampForIndex(requestId);
		else
			return 0;
	}

    /////////////
	// GIFT PUSH
	/////////////

	public static String[] getNewGiftRequestIds()
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getNewGiftRequestIds();
		else 
			return new String[0];
	}
	
	/**
	 * Returns false when disconnected.
	 */
	public static boolean getNewGiftisConsumedForRequestID( String requestId )
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getNewGiftisConsumedForRequestID(requestId);
		else
			return false;
	}

	/**
	 * Returns 0 when disconnected.
	 */
	public static int getNewGiftTypeForRequestID(String requestId)
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			return pgsHandle.getNewGiftTypeForRequestID(requestId);
		else
			return 0;
	}

	/**
	 * Returns "" when disconnected.
	 */
	public static String getNewGiftRequestRequestIdForRequestID(String requestId)
	{ 
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getNewGiftRequestRequestIdForRequestID(requestId);
		else
			return "";
	}

	/**
	 * Returns an empty array when disconnected.
	 */
	public static String[] getNewGiftRequestPayloadForRequestID(String requestId)
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getNewGiftRequestPayloadForRequestID(requestId);
		else
			return new String[0];
	} 
		 
	/**
	 * Returns "" when disconnected.
	 */
	public static String getNewGiftRequestSenderDisplayNameForRequestID(String requestId)
	{ 
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getNewGiftRequestSenderDisplayNameForRequestID(requestId);
		else
			return "";
	} 
	
	/**
	 * Returns "" when disconnected.
	 */
	public static String getNewGiftRequestSenderPlayerIdForRequestID(String requestId)
	{ 
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getNewGiftRequestSenderPlayerIdForRequestID(requestId);
		else
			return "";
	} 
	
	/**
	 * Returns 0L when disconnected.
	 */
	public static long getNewGiftCreationTimestampForRequestID( String requestId)
	{ 
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getNewGiftCreationTimestampForRequestID(requestId);
		else
			return 0L;
	} 

	/**
	 * Returns 0L when disconnected.
	 */
	public static long getNewGiftExpirationTimestampForRequestID( String requestId)
	{ 
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getNewGiftExpirationTimestampForRequestID(requestId);
		else
			return 0L;
	} 


    /////////////
    // WISHLIST PUSH
    /////////////

	public static String[] getNewWishRequestIds()
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getNewWishRequestIds();
		else 
			return new String[0];
	}  

	/**
	 * Returns false when disconnected.
	 */
	public static boolean getNewWishisConsumedForRequestID(String requestId)
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getNewWishisConsumedForRequestID(requestId);
		else
			return false;
	}
 
	/**
	 * Returns 0 when disconnected.
	 */
	public static int getNewWishTypeForRequestID( String requestId )
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getNewWishTypeForRequestID(requestId);
		else
			return 0;
	}

	/**
	 * Returns "" when disconnected.
	 */
	public static String getNewWishRequestRequestIdForRequestID(String requestId)
	{ 
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getNewWishRequestRequestIdForRequestID(requestId);
		else
			return "";
	}

	/**
	 * Returns an empty array when disconnected.
	 */
	public static String[] getNewWishRequestPayloadForRequestID(String requestId)
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getNewWishRequestPayloadForRequestID(requestId);
		else
			return new String[0];
	} 
		 
	/**
	 * Returns "" when disconnected.
	 */
	public static String getNewWishRequestSenderDisplayNameForRequestID(String requestId)
	{ 
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getNewWishRequestSenderDisplayNameForRequestID(requestId);
		else
			return "";
	} 
	
	/**
	 * Returns "" when disconnected.
	 */
	public static String getNewWishRequestSenderPlayerIdForRequestID(String requestId)
	{ 
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getNewWishRequestSenderPlayerIdForRequestID(requestId);
		else
			return "";
	} 
	
	/**
	 * Returns 0L when disconnected.
	 */
	public static long getNewWishCreationTimestampForRequestID( String requestId)
	{ 
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getNewWishCreationTimestampForRequestID(requestId);
		else
			return 0L;
	} 

	/**
	 * Returns 0L when disconnected.
	 */
	public static long getNewWishExpirationTimestampForRequestID( String requestId )
	{ 
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
			return pgsHandle.getNewWishExpirationTimestampForRequestID(requestId);
		else
			return 0L;
	} 

	/**
	 * Looks up a string resource by name in the app package through the current activity, so it
	 * needs the constructor to have run. It returns "" and logs an error when the name is not
	 * found; the dialogs here take their title, message and sign-in label from it.
	 */
	public static String GetStringUsingResourceName(String resourceName) 
	{
		int resourceID = 0;
		resourceID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(resourceName, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
		
		if(resourceID != 0)
		{
			return mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceID);
		}
		else
		{
			sLog.error("Unable to find resourceID for resourceName = " + resourceName + " Will not be updating this leaderboard at this point.");
			return "";
		}
	}
}
