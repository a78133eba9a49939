/*
 * Static bridge between a host game and the Amazon GameCircle client. Init stores the platform
 * environment and the result sink, builds the feature set from a bit flag and starts
 * AmazonGamesClient.initialize; its callback then fills the shared games, achievements and
 * leaderboards client fields. The achievement, leaderboard and player queries and updates run
 * asynchronously and report through AmazonGameCircleCallbacks instead of returning values, so they
 * rely on onServiceReady having run first. Leaderboard entries are cached in static lists so the
 * caller can read them one index at a time after the retrieval callback reports the count. The
 * cloud storage methods only log and return empty values.
 */
package com.nordanix.plugins.asocial.amazon;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.GetAchievementResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.GetPlayerScoreResponse;
import com.amazon.ags.api.leaderboards.GetScoresResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.Score;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.RequestPlayerResponse;
import com.amazon.ags.constants.LeaderboardFilter;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.SocialUser;

import java.util.ArrayList;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmazonGameCircleGlu {
	// Logger
	private static final Logger mLogger = LoggerFactory.getLogger(AmazonGameCircleGlu.class.getCanonicalName());
	/**
	 * Supplies the current activity for initialization and achievement updates; set only by Init,
	 * so Init must run before any of those calls.
	 */
	private static ASocialPlatformEnvironment mPlatformEnvironment;
	/**
	 * Receives every asynchronous result; set in Init and read by each response callback,
	 * including the initialization callback.
	 */
	private static AmazonGameCircleCallbacks mCallbacks;

	/**
	 * Null until onServiceReady takes it from the games client; achievement methods dereference it
	 * directly.
	 */
	private static AchievementsClient acClient;
	/**
	 * Null until onServiceReady takes it from the games client; leaderboard methods dereference it
	 * directly.
	 */
	private static LeaderboardsClient lbClient;

	private static AmazonGamesClient agsClient;
	/**
	 * Built once in Init and reused by InitGameCircle when onPause resumes, so a resume keeps the
	 * features chosen at Init.
	 */
	private static EnumSet<AmazonGamesFeature> myGameFeatures;
	
	/**
	 * Set true by Init and never cleared; it means Init has run, not that the service is ready,
	 * and gates the pause and resume handling.
	 */
	private static boolean mIsInitialized = false;

	/**
	 * Working list, created lazily and cleared and refilled on each successful score retrieval.
	 */
	private static ArrayList<LeaderboadData> mRetrievedLeaderboards = null;
	/**
	 * Snapshot copied only after a full fill; the index getters read only this list, so they see
	 * the last complete retrieval.
	 */
	private static ArrayList<LeaderboadData> mRetrievedLeaderboardsBackUp = null;
	
	/**
	 * Callback Object that will be notified during Game Circle initialization
	 */
	private static AmazonGamesCallback callback = new AmazonGamesCallback() {

		/**
		 * This could happen if the Amazon Game Service is not ready for any reason. Maybe the service
		 * is down, there is no network connectivity or this application is not running on a Kindle Fire.
		 */
		@Override
		public void onServiceNotReady(AmazonGamesStatus status) {
			// log the reason the service is not ready, the status will
			// have the reason the service is not ready.
			mLogger.trace("onServiceNotReady({})", status);
			// Reports false to the caller; the client fields keep whatever they held before, which
			// is null if the service never became ready.
			mCallbacks.onAmazonGamesClientServiceReady(false);
		}

		/**
		 * This is called when GameCircle is ready to be used on the device
		 */
		@Override
		public void onServiceReady(AmazonGamesClient amazonGamesClient) {
			mLogger.trace("onServiceReady({})", amazonGamesClient);
			// All three fields are stored before the caller is notified, so requests it issues
			// from the ready callback find the clients in place.
			agsClient = amazonGamesClient;
			acClient = amazonGamesClient.getAchievementsClient();
			lbClient = amazonGamesClient.getLeaderboardsClient();
			mCallbacks.onAmazonGamesClientServiceReady(true);
		}
	};
    
    /**
     * Stores env and callbacks before InitGameCircle, because initialization reads the activity
     * from env and the response callback writes to mCallbacks; gameDataConflicts is passed on but
     * InitGameCircle does not use it.
     */
    public static void Init(ASocialPlatformEnvironment env, final AmazonGameCircleCallbacks callbacks, final int enableFeaturesflag, final boolean gameDataConflicts)
	{
    	mLogger.trace("Init({}, {}, {}, {})", env, callbacks, enableFeaturesflag, gameDataConflicts);
    	
		mPlatformEnvironment = env;
		mCallbacks = callbacks;
		
		
		//Enable features that this game will support (bit 2 = achievements, bit 4 = leaderboards)
		myGameFeatures = EnumSet.noneOf(AmazonGamesFeature.class);
		// Only the values 2 and 4 are tested; for example flag 6 (binary 110) enables both
		// features, 2 enables achievements only, and 1 or 0 leaves the set empty.
		if ((enableFeaturesflag & 2) != 0)
			myGameFeatures.add(AmazonGamesFeature.Achievements);
		if ((enableFeaturesflag & 4) != 0)
			myGameFeatures.add(AmazonGamesFeature.Leaderboards);
		
		// Marked before the asynchronous initialization completes, so a later onPause acts even if
		// the service never reports ready.
		mIsInitialized = true;
		
		InitGameCircle(gameDataConflicts);
		
	}
    
    //-------------------------------------------------------------------------
    // Cloud Storage
    //-------------------------------------------------------------------------
    
    /**
     * Migration of V1 local data; currently only logs the call.
     */
    public static void migrateV1Data(){
    	mLogger.trace("migrateV1Data()");
    }
    
    /**
     * Raw cloud data; not supported, always empty.
     * 
     * @return empty byte[]
     */
    public static byte[] getRawData(){
    	mLogger.trace("getRawData()");
    	// A new zero-length array is returned on each call.
    	return new byte[0];
    }
    
    /**
     * Developer string of the cloud data; not supported, always empty.
     * 
     * @return empty String
     */
    public static String getDeveloperString(){
    	mLogger.trace("getDeveloperString()");
    	return "";
    }
    
    /**
     * Server cloud data; not supported, always empty.
     * 
     * @return empty byte[]
     */
    public static byte[] getServerData(){
    	mLogger.trace("getServerData()");
    	return new byte[0];
    }
    
    /**
     * Cloud data sync; currently only logs the call.
     * 
     * @param developerString
     * @param data
     */
    public static void sync(String developerString, byte[] data){
    	mLogger.trace("sync({}, {})", developerString, data);
    }
    
    /**
     * Conflict resolution using the server data; currently only logs the call.
     */
    public static void onResolveConflictUsingServerData(){
    	mLogger.trace("onResolveConflictUsingServerData()");
    }
    
    /**
     * Conflict resolution using the local data; currently only logs the call.
     */
    public static void onResolveConflictUsingLocalData(String developerString, byte[] data){
    	mLogger.trace("onResolveConflictUsingLocalData({}, {})", developerString, data);
    }
    
    //-------------------------------------------------------------------------
    // Lifecycle
    //-------------------------------------------------------------------------
    
    /**
     * Releases the games client when the application is paused and
     * initializes it again when the application resumes.
     * 
     * @param pause
     */
    public static void onPause(boolean pause){
    	mLogger.trace("onPause({})", pause);
    	// On pause the client is released only after a ready callback has stored one; agsClient
    	// keeps its reference until the next onServiceReady replaces it.
    	if(pause == true){
    		if(mIsInitialized){
	    		if(agsClient != null){
	    			AmazonGamesClient.release();
	    		}
    		}
    	}else{
    		if(mIsInitialized){
    			// Resume re-runs initialize with the stored feature set, which triggers
    			// onServiceReady again and refreshes all three client fields; the false argument
    			// has no effect.
    			InitGameCircle(false);
    		}
    	}
    }
    
    /**
     * Flush request; currently only logs the call.
     */
    public static void flush(){
    	mLogger.trace("flush()");
    }
    
    /**
     * Loads Amazon player information (id, alias, avatar).
     */
    public static void loadPlayerInfo() {
    	mLogger.trace("loadPlayerInfo()");
    	// Uses agsClient from onServiceReady; the result arrives later through
    	// onPlayerInfoRetrievalComplete.
    	agsClient.getPlayerClient().getLocalPlayer().setCallback(new AGResponseCallback<RequestPlayerResponse>() {
			
			@Override
			public void onComplete(RequestPlayerResponse response) {
				if (response.isError()) {
					mLogger.debug("PlayerInfoRetrieval Failed!!!");
					// On error a user built from three empty strings is still reported, so the
					// caller gets a callback either way.
					mCallbacks.onPlayerInfoRetrievalComplete(new SocialUser("", "", ""));
				} else {
					Player player = response.getPlayer();
					mLogger.debug("PlayerInfoRetrieval Success! Player alias = {}, ID = {}", player.getAlias(), player.getPlayerId());
					// SocialUser receives the player id, alias and avatar URL in that order.
					mCallbacks.onPlayerInfoRetrievalComplete(new SocialUser(player.getPlayerId(), player.getAlias(), player.getAvatarUrl()));
				}
			}
		});
    }

    /**
     * Set the location the pop-up banner will show up on screen
     * @param location 1 = Bottom Center, 2 = Bottom Left, 3 = Bottom Right, 4 = Top Center, 5 = Top Left, 6 = Top Right
     */
    public static void SetPopUpLocation(final int location) {
    	mLogger.trace("SetPopUpLocation({})", location);
    	// Values outside 1 to 6 fall back to the bottom left position through getPopUpLocation.
    	agsClient.setPopUpLocation(getPopUpLocation(location));
	}
    
    /**
     * Update progress towards an achievement.
     * 
     * @param achievementID
     * @param value
     */
    public static void UpdateProgress(final String achievementID, final float value) {
    	mLogger.trace("UpdateProgress({}, {})", achievementID, value);
    	// The current activity is passed with the update; the outcome is reported later as a
    	// single string.
    	acClient.updateProgress(achievementID, value, mPlatformEnvironment.getCurrentActivity())
			.setCallback(new AGResponseCallback<UpdateProgressResponse>() {
				
				@Override
				public void onComplete(UpdateProgressResponse response) {
					if (response.isError()) {
						mLogger.debug("UpdateProgress Failed!!!");
						// The result joins the id and the outcome with a pipe, for example
						// "a1|false" here and "a1|true" on success.
						mCallbacks.onUpdateProgressComplete(achievementID + "|" + false);
					} else {
						mLogger.debug("UpdateProgress Success!!!");
						mCallbacks.onUpdateProgressComplete(achievementID + "|" + true);
					}
				}
			});
    }
    
    /**
     * Show the achievement overlay on top of the current scene.
     */
     public static void ShowAchievementsOverlay() {
    	mLogger.trace("ShowAchievementsOverlay()");
	    acClient.showAchievementsOverlay();
	}
    
    /**
     * Looks up the achievement asynchronously and reports its progress value; on error it only
     * logs, so the caller receives no callback.
     */
    public static void GetAchivementPercentileComplete(final String achievementID) {
    	mLogger.trace("GetAchivementPercentileComplete({})", achievementID);
    	acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>() {

			@Override
			public void onComplete(GetAchievementResponse response) {
				if (response.isError()) {
					mLogger.error("Error tyring to getAchievement {}", achievementID);
				} else {
					mLogger.debug("found achievement " + response.getAchievement().getTitle());
					mCallbacks.onGetAchivementPercentileComplete(response.getAchievement().getProgress());
				}
			}
		});
	}

    /**
     * Same lookup as GetAchivementPercentileComplete but reports the hidden flag; errors are only
     * logged, with no callback.
     */
    public static void IsAchievementHidden(final String achievementID) {
    	mLogger.trace("IsAchievementHidden({})", achievementID);
    	acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>() {

			@Override
			public void onComplete(GetAchievementResponse response) {
				if (response.isError()) {
					mLogger.error("Error tyring to getAchievement {}", achievementID);
				} else {
					mLogger.debug("found achievement " + response.getAchievement().getTitle());
					mCallbacks.onAchievementHiddenComplete((response.getAchievement().isHidden()));
				}
			}
		});
	}

    /**
     * Same lookup pattern, reporting whether the achievement is unlocked; errors are only logged,
     * with no callback.
     */
    public static void IsAchievementUnlocked(final String achievementID) {
    	mLogger.trace("IsAchievementUnlocked({})", achievementID);
    	acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>() {

			@Override
			public void onComplete(GetAchievementResponse response) {
				if (response.isError()) {
					mLogger.error("Error tyring to getAchievement {}",achievementID);
				} else {
					mLogger.debug("Found achievement " + response.getAchievement().getTitle());
					mCallbacks.onAchievementUnlockedComplete((response.getAchievement().isUnlocked()));
				}
			}
		});
	}
    
    /**
     * Submits asynchronously and reports the leaderboard id and outcome in the same pipe-joined
     * form as UpdateProgress, for example "lb1|true".
     */
    public static void SubmitScore(final String leaderboardID, final long score) {
    	mLogger.trace("SubmitScore({}, {})", leaderboardID, score);
    	lbClient.submitScore(leaderboardID, score).setCallback(new AGResponseCallback<SubmitScoreResponse>() {
			
			@Override
			public void onComplete(SubmitScoreResponse response) {
				if (response.isError()) {
					mLogger.error("SubmitScore Failed!!!");
					mCallbacks.onSubmitScoreComplete(leaderboardID + "|" + false);
				} else {
					mLogger.debug("SubmitScore Success!!!");
					mCallbacks.onSubmitScoreComplete(leaderboardID + "|" + true);
				}
			}
		});
	}

    public static void ShowLeaderboardsOverlay() {
    	mLogger.trace("ShowLeaderboardsOverlay()");
	    lbClient.showLeaderboardsOverlay();
	}

    public static void getLeaderboards(final String leaderboardId, final String lbFilter) {
    	mLogger.trace("getLeaderboards({}, {})", leaderboardId, lbFilter);
    	// The filter name goes through getFilter, so an unmatched name reaches getScores as a null
    	// filter.
    	lbClient.getScores(leaderboardId, getFilter(lbFilter)).setCallback(new AGResponseCallback<GetScoresResponse>() {
			
			@Override
			public void onComplete(GetScoresResponse response) {
					if (response.isError()) {
						mLogger.error("Error tyring to get Leaderboard {}", leaderboardId);
						// Failure is reported with the leaderboard id and the error's string form;
						// the cached lists are left untouched.
						mCallbacks.onLeaderboardRetrievalFailed(leaderboardId, response.getError().toString());
					} else {
						try{							
							// Created on the first successful response and reused afterwards.
							if(mRetrievedLeaderboards == null){
								mRetrievedLeaderboards = new ArrayList<LeaderboadData>();
							}
							
							// Cleared so the list holds only this response's scores, never those
							// of an earlier leaderboard or filter.
							mRetrievedLeaderboards.clear();
							
							// The loop is bounded by getNumScores and indexes the list from
							// getScores.
							for(int i = 0;i < response.getNumScores();++i){
								Score score =  response.getScores().get(i);
								// Each entry keeps score value, rank, player alias and player id,
								// which the four index getters read back.
								LeaderboadData lbData = new LeaderboadData(score.getScoreValue(),score.getRank(),score.getPlayer().getAlias(),score.getPlayer().getPlayerId());
								mRetrievedLeaderboards.add(lbData);
							}
								
							// The snapshot is taken only after the loop finishes, so an exception
							// inside the loop leaves the previous snapshot readable.
							mRetrievedLeaderboardsBackUp = new ArrayList<LeaderboadData>(mRetrievedLeaderboards);
							// The reported size is the exclusive bound for the index getters; for
							// example 10 entries allow indices 0 to 9.
							mCallbacks.onLeaderboardRetrievedSuccessfully(leaderboardId,lbFilter,mRetrievedLeaderboardsBackUp.size());
						}catch(Exception e){
							// Exceptions are only logged, so the caller gets neither a success nor
							// a failure callback in this case.
							mLogger.error("Error while getting leaderboards {}", e);
						}
					}
			}
		});
	}
    
    public static long getLeaderboardScore(final int index){
    	
    	mLogger.trace("getLeaderboardScore({})", index);
    	
    	// Reads the snapshot; before any successful retrieval the list is null and this throws
    	// NullPointerException, and an index outside the reported size throws
    	// IndexOutOfBoundsException.
    	return mRetrievedLeaderboardsBackUp.get(index).mScore;
    }
    
    public static int getLeaderboardRank(final int index){
    	
    	mLogger.trace("getLeaderboardRank({})", index);
    	
    	// Same bounds as getLeaderboardScore; the rank comes from the same snapshot entry.
    	return mRetrievedLeaderboardsBackUp.get(index).mRank;
    }
    
    public static String getLeaderboardPlayerName(final int index){
    	
    	mLogger.trace("getLeaderboardPlayerName({})", index);
    	
    	// Returns the alias stored for the entry at this index.
    	return mRetrievedLeaderboardsBackUp.get(index).mPlayerName;
    }
    
    public static String getLeaderboardPlayerId(final int index){
    	
    	mLogger.trace("getLeaderboardPlayerId({})", index);
    	
    	// Returns the player id stored for the entry at this index.
    	return mRetrievedLeaderboardsBackUp.get(index).mPlayerId;
    }

    /**
     * Requests the local player's score for the given filter; only the score value is reported,
     * and errors are only logged.
     */
    public static void GetLBScore(final String leaderboardID, final String lbFilter) {
    	mLogger.trace("GetLBScore({}, {})", leaderboardID, lbFilter);
    	lbClient.getLocalPlayerScore(leaderboardID, getFilter(lbFilter)).setCallback(new AGResponseCallback<GetPlayerScoreResponse>() {

			@Override
			public void onComplete(GetPlayerScoreResponse response) {
				if (response.isError()) {
					mLogger.error("Error tyring to get Leaderboard {}", leaderboardID);
				} else {
					mCallbacks.onGetLBScoreComplete(leaderboardID, response.getScoreValue());
				}
			}
		});
	}

    /**
     * Sends the same local player request as GetLBScore but reports the rank; errors are only
     * logged, with no callback.
     */
    public static void GetLBRank(final String leaderboardID, final String lbFilter) {
    	mLogger.trace("GetLBRank({}, {})", leaderboardID, lbFilter);
    	lbClient.getLocalPlayerScore(leaderboardID, getFilter(lbFilter)).setCallback(new AGResponseCallback<GetPlayerScoreResponse>() {

			@Override
			public void onComplete(GetPlayerScoreResponse response) {
				if (response.isError()) {
					mLogger.error("Error tyring to get Leaderboard {}", leaderboardID);
				} else {
					mCallbacks.onGetLBRankComplete(leaderboardID, response.getRank());
				}
			}
		});
	}
    
    //----------------------------------
    // Private functions
    //----------------------------------
    
    /**
     * Initialize Amazon Game Circle
     * 
     * @param gameDataConflicts
     */
	private static void InitGameCircle(boolean gameDataConflicts)
	{
		// Reads the activity and feature set stored by Init, so calling it first would pass nulls;
		// the shared callback object handles every initialization.
		AmazonGamesClient.initialize(mPlatformEnvironment.getCurrentActivity(), callback, myGameFeatures);
	}
	
	/**
	 * inner method used to map location int to Amazon PopUpLocation
	 * 
	 * @param location
	 * @return
	 */
	private static PopUpLocation getPopUpLocation(final int location) {
		// Maps the documented 1 to 6 codes to positions.
		switch (location) {
		case 1:
			return PopUpLocation.BOTTOM_CENTER;
		case 2:
			return PopUpLocation.BOTTOM_LEFT;
		case 3:
			return PopUpLocation.BOTTOM_RIGHT;
		case 4:
			return PopUpLocation.TOP_CENTER;
		case 5:
			return PopUpLocation.TOP_LEFT;
		case 6:
			return PopUpLocation.TOP_RIGHT;
		default:
			// Any other value, such as 0 or 7, gives the same position as code 2.
			return PopUpLocation.BOTTOM_LEFT;
		}		
	}
	
	/**
	 * inner method used to map filter String to Amazon LeaderboardFilter
	 * @param filterName
	 * @return
	 */
	private static LeaderboardFilter getFilter(String filterName){
		
		//Amazon possible filters:
		//FRIENDS_ALL_TIME ; GLOBAL_ALL_TIME ; GLOBAL_DAY ; GLOBAL_WEEK
		
		if (filterName.equals("FRIENDS_ALL_TIME")) {
			return LeaderboardFilter.FRIENDS_ALL_TIME;
		} else if (filterName.equals("GLOBAL_ALL_TIME")) {
			return LeaderboardFilter.GLOBAL_ALL_TIME;
		} else if (filterName.equals("GLOBAL_DAY")) {
			return LeaderboardFilter.GLOBAL_DAY;
		} else if (filterName.equals("GLOBAL_WEEK")) {
			return LeaderboardFilter.GLOBAL_WEEK;
		}
		
		// Any other name, including a lower-case spelling, gives null; a null filterName throws
		// NullPointerException at the first equals call.
		return null;
	}


}
