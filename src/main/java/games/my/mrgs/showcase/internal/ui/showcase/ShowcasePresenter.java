/*
 * Connects the showcase view to the ad loader. loadContent registers this presenter as load
 * delegate and asks for a load. A result with campaigns is turned into a cache-backed DataSource
 * and a CampaignAdapter, the roller show is recorded, position 0 is reported as shown, and the
 * adapter goes to the view. The fields rollerAds and adapter stay null until a non-empty load, and
 * view becomes null after onDetach, so every use is guarded. Banner clicks are allowed once per
 * onResume, and slider impressions are sent once per position.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.config.ShowcaseConfig;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;
import games.my.mrgs.showcase.internal.common.ClickableRecyclerAdapter;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.CampaignAdapter;
import games.my.mrgs.showcase.internal.data.DataSource;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.metrics.AdsEvents;
import games.my.mrgs.showcase.internal.metrics.AdsMetrics;
import games.my.mrgs.showcase.internal.requests.AdevertisingShowRollerRequest;
import games.my.mrgs.showcase.internal.utils.AdsUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ShowcasePresenter implements
        Contract.Presenter,
        ClickableRecyclerAdapter.OnItemClickListener,
        MRGSShowcaseImpl.LoadDelegate {

    /**
     * False until onResume, and cleared by each accepted click, so at most one store link opens
     * between two resumes.
     */
    private boolean bannerClickEnabled;
    /**
     * Per-campaign event senders keyed by campaign id, created on first use by getAdsEvent so
     * repeated events for a campaign share one AdsEvents.
     */
    private final HashMap<String, AdsEvents> adsEvents;
    /**
     * Set to null in onDetach; loader callbacks may still arrive afterwards, which is why each use
     * checks for null.
     */
    private Contract.View view;
    private final MRGSShowcaseImpl showcase;
    private RollerAds rollerAds;
    private CampaignAdapter adapter;
    /**
     * Makes onClose idempotent: onShowCompleted and dismiss run only on the first call.
     */
    private boolean isCloseSent = false;
    /**
     * Slider positions already reported as shown; absent keys read as false.
     */
    private final SparseBooleanArray showed = new SparseBooleanArray();

    @NonNull
    private static final String TAG = "ShowcasePresenter";

    @NonNull
    public static Contract.Presenter newInstance(@NonNull Contract.View view, @NonNull MRGSShowcaseImpl showcase) {
        return new ShowcasePresenter(view, showcase);
    }

    private ShowcasePresenter(@NonNull Contract.View view, @NonNull MRGSShowcaseImpl showcase) {
        adsEvents = new HashMap<>();
        this.view = view;
        this.showcase = showcase;
        // The view gets its presenter back here, so it can call into this object as soon as
        // construction ends.
        view.setPresenter(this);
    }

    @NonNull
    @Override
    public ShowcaseConfig getShowCaseConfig() {
        return showcase.getConfig();
    }

    @Nullable
    @Override
    public Bitmap getTitleBitmap() {
        return showcase.getTitleBitmap();
    }

    @Override
    public void loadContent() {
        // The delegate is registered before the load request so it is in place whenever the result
        // is delivered; onDetach removes it again.
        showcase.addLoadDelegate(this);
        showcase.loadContent(true);
    }

    @Override
    public void onAdvertisingLoaded(@NonNull RollerAds rollerAds) {
        // An empty roller builds no adapter and leaves any earlier rollerAds untouched, so clicks
        // and snaps still act on that earlier value, if any.
        if (rollerAds.getCampaignsSize() == 0) {
            if (view != null) {
                view.onNoAds();
            }
            return;
        }

        this.rollerAds = rollerAds;
        File cacheDir = AdsUtils.getCacheDir(MRGService.getAppContext());
        DataSource dataSource = new DataSource(this.rollerAds, cacheDir);
        adapter = new CampaignAdapter(MRGService.getAppContext(), dataSource, showcase.isDebugModeEnabled());
        adapter.setItemClickListener(this);
        // The roller show is recorded before the first impression; position 0 is reported here
        // because it is visible before any snap happens.
        sendSliderShowAction(this.rollerAds.getId());
        onShowSliderAtPosition(0);

        if (view != null) {
            view.showContent(adapter);
        }
    }

    @Override
    public void onAdvertisingLoadingError() {
        MRGSLog.vp(TAG + " onAdvertisingLoadingError, close showcase.");

        if (view != null) {
            view.onLoadFailedAds();
        }
    }

    @Override
    public void onClose() {
        if (!isCloseSent) {
            isCloseSent = true;
            showcase.onShowCompleted();
            if (view != null) {
                view.dismiss();
            }
        }
    }

    @Override
    public void onDetach() {
        view = null;
        showcase.removeLoadDelegate(this);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The adapter position indexes rollerAds.getCampaigns() directly, so the adapter must list
        // campaigns in the same order.
        if (rollerAds != null && bannerClickEnabled) {
            // block further clicks until the presenter is resumed again
            bannerClickEnabled = false;
            openStoreLink(rollerAds.getCampaigns().get(position));
        }
    }

    @Override
    public void onResume() {
        bannerClickEnabled = true;
    }

    @Override
    public void onSnapToPosition(int position) {
        onShowSliderAtPosition(position);
    }

    @Override
    public void onStart() {
        if (adapter != null) {
            adapter.onStart();
        }
    }

    @Override
    public void onStop() {
        if (adapter != null) {
            adapter.onStop();
        }
    }

    private void onShowSliderAtPosition(int position) {
        if (rollerAds != null) {
            List<Campaign> campaigns = rollerAds.getCampaigns();
            // The showed check comes before the bounds check, and an out-of-range position is
            // never stored. Example: snapping to 2 twice sends one event, while snapping to 7 with
            // 5 campaigns sends none.
            if (!showed.get(position, false) && position < campaigns.size()) {
                showed.put(position, true);
                Context context = MRGService.getAppContext();
                getAdsEvent(campaigns.get(position)).sendShowCampaignInSliderEvent(context, rollerAds.getId());
            }
        }
    }

    private AdsEvents getAdsEvent(@NonNull Campaign campaign) {
        AdsEvents result = adsEvents.get(campaign.getId());
        if (result == null) {
            result = new AdsEvents(campaign);
            adsEvents.put(campaign.getId(), result);
        }

        return result;
    }

    @Override
    public void enableGridMode(boolean isGridMode) {
        if (adapter != null) {
            adapter.enableGridMode(isGridMode);
        }
    }

    /**
     * The click event is sent before startActivity, so a click is counted even when no app can
     * open the link. In that case linkCheckingError is also reported for the campaign.
     */
    private void openStoreLink(@NonNull Campaign campaign) {
        final Context context;
        try {
            MRGSLog.vp(TAG + " openStoreLink: " + campaign.getLink());
            context = MRGService.getAppContext();
            getAdsEvent(campaign).sendAdvertisingClicked(context);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getLink()));
            // Required because the activity is started from the application context rather than
            // from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MRGSLog.vp(TAG + " openStoreLink error: browser not found");

            AdsMetrics.linkCheckingError(campaign.getId());
        }
    }

    /**
     * Saves the roller id to history and queues a show request on the transfer buffer for later
     * sending.
     */
    private void sendSliderShowAction(@NonNull String rollerId) {
        MRGSLog.function();
        HistoryManager.getInstance().saveRoller(rollerId);
        AdevertisingShowRollerRequest request = AdevertisingShowRollerRequest.createRequest(rollerId);
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
