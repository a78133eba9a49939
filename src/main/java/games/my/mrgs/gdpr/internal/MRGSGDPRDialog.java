/*
 * Shows a full-screen consent form from a bundled HTML asset in a WebView and reports the user's
 * answer. Builder packs the settings into fragment arguments, and onCreate reads them back.
 * onCreateView then loads the asset, fills its placeholders from the translation for the chosen
 * language, tags the terms and privacy links with the app id, and loads the result. The form
 * submits to about:blank. SupportWebViewClient checks the submitted URL for the checkbox markers
 * and accepts. Back presses, load errors and a missing asset cancel. Both outcomes pass through
 * one guard flag, so the receiver hears at most one result.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.gdpr.R;
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Consent dialog that shows a bundled HTML asset in a WebView. The outcome goes back through a
 * ResultReceiver exactly once: RESULT_OK with the advertising flag when accepted, RESULT_CANCELED when cancelled or on
 * any error.
 */
public class MRGSGDPRDialog extends DialogFragment {
    private static final String COLOR_KEY = "WEBVIEW_BACKGROUND";
    private static final String ERROR_BUTTON_DEFAULT = "OK";
    private static final String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    private static final String ERROR_TITLE_DEFAULT = "Connection error";
    private static final String EXTERNAL_LINKS_IN_WEB_VIEW = "external_links_in_web_view";
    private static final String EXTRA_APP_ID = "app_id";
    private static final String FILE_KEY = "GDPR_FILE";
    private static final String GDPR_ADVERTISING_CHECK_BOX = "$GDPR_ADVERTISING_CHECK_BOX$";
    private static final String GDPR_ADVERTISING_TEXT = "$GDPR_ADVERTISING_TEXT$";
    private static final String GDPR_CONTINUE_BUTTON = "$GDPR_CONTINUE_BUTTON$";
    private static final String GDPR_HEADER = "$GDPR_HEADER$";
    private static final String GDPR_SUBMIT_BUTTON = "$GDPR_SUBMIT_BUTTON$";
    private static final String GDPR_TEXT = "$GDPR_TEXT$";
    private static final String GDPR_UPDATE_CHECKBOX = "$GDPR_UPDATE_CHECK_BOX$";
    private static final String GDPR_UPDATE_HEADER = "$GDPR_UPDATE_HEADER$";
    private static final String GDPR_UPDATE_TEXT = "$GDPR_UPDATE_TEXT$";
    private static final String FORM_SUBMIT_URL = "about:blank";
    private static final String LANGUAGE_KEY = "LANGUAGE";
    private static final String MATCHER_GDPR_PRIVACY_LINK = "https://consent.example/pub/privacy.php?lang=";
    private static final String MATCHER_GDPR_TERMS_LINK = "https://consent.example/pub/terms.php?lang=";
    private static final String RECEIVER_KEY = "GDPR_RESULT_RECEIVER";
    private String appId;
    private String gdprFileName;
    /**
     * Set by the first accept or cancel. Later calls then return early, so the receiver is never
     * sent a second result.
     */
    private boolean mAlreadyDismissed;
    private int mBackgroundColor;
    /**
     * Volatile because the delayed hide in setProgress reads it later to see whether a newer show
     * request came in.
     */
    private volatile boolean mInProgress;
    private ProgressBar mProgress;
    private WebView mWebView;
    private ResultReceiver resultReceiver;
    private boolean userAcceptedGDPR;
    private boolean withAdvertising;
    private boolean mPageLoaded = false;
    /**
     * Stays "en" unless the arguments name a language from the supported list. Translation lookup
     * and the link rewriting both use it.
     */
    private String language = "en";
    private boolean isExternalLinksInWebView = false;
    /**
     * Main-looper handler used to delay the check of a submitted form URL.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared static layout params that make the WebView fill the root frame.
     */
    private static final FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Added after the WebView, so as the later child of the FrameLayout it is drawn on top of the
     * page, centred.
     */
    private void addProgressBar(ViewGroup rootView) {
        this.mProgress = new ProgressBar(rootView.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        this.mProgress.setLayoutParams(params);
        rootView.addView(this.mProgress);
    }

    /**
     * Creates the WebView with the two client classes below. The page client turns form submits
     * into results and turns load errors into a cancel. The chrome client forwards console output
     * to the log.
     */
    private void addWebView(ViewGroup rootFrame) {
        this.mWebView = new WebView(rootFrame.getContext());
        this.mWebView.setVerticalScrollBarEnabled(true);
        this.mWebView.setHorizontalScrollBarEnabled(false);
        this.mWebView.setWebViewClient(new SupportWebViewClient());
        this.mWebView.setWebChromeClient(new SupportWebChromeClient());
        this.mWebView.getSettings().setJavaScriptEnabled(true);
        this.mWebView.getSettings().setDomStorageEnabled(true);
        // A minimum of 1 means the WebView does not enlarge the small font sizes the page sets.
        this.mWebView.getSettings().setMinimumFontSize(1);
        this.mWebView.getSettings().setMinimumLogicalFontSize(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.mWebView.getSettings().setSafeBrowsingEnabled(false);
        }
        this.mWebView.setLayoutParams(MATCH);
        rootFrame.addView(this.mWebView);
    }

    /**
     * The background colour comes from the arguments and shows behind the WebView while it is
     * hidden during loading.
     */
    private FrameLayout createRootLayout(Context context) {
        FrameLayout rootFrame = new FrameLayout(context);
        rootFrame.setBackgroundColor(this.mBackgroundColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Fires on every focus change, gained or lost, so the immersive flags are put back
            // after the system bars have been shown. It is registered only on KitKat and up, so
            // this path always uses the sticky flag set.
            ViewTreeObserver.OnWindowFocusChangeListener listener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    MRGSGDPRDialog.this.setFullScreenMode();
                }
            };
            rootFrame.getViewTreeObserver().addOnWindowFocusChangeListener(listener);
        }
        return rootFrame;
    }

    /**
     * Returns false when the asset file name or the result receiver is missing. A null app id is
     * allowed and only skips link tagging. An empty or unsupported language leaves the default in
     * place. The colour falls back to black only when the key is absent, which never happens with
     * bundles made by Builder.
     */
    private boolean extractDataFromArguments(Bundle arguments) {
        this.appId = arguments.getString(EXTRA_APP_ID, null);
        this.gdprFileName = arguments.getString(FILE_KEY);
        this.resultReceiver = arguments.getParcelable(RECEIVER_KEY);
        String lang = arguments.getString(LANGUAGE_KEY);
        if (isLanguageSupported(lang)) {
            this.language = lang;
        }
        this.mBackgroundColor = arguments.getInt(COLOR_KEY, Color.BLACK);
        this.isExternalLinksInWebView = arguments.getBoolean(EXTERNAL_LINKS_IN_WEB_VIEW);
        return (this.gdprFileName == null || this.resultReceiver == null) ? false : true;
    }

    /**
     * Reads the whole asset into a string. Any failure, including a null file name, is logged and
     * gives an empty Optional, and the caller then cancels.
     */
    private Optional<String> getGdprDataFromFile(String fileName) {
        try {
            return Optional.ofNullable(MRGSStreamUtils.streamToString(getActivity().getAssets().open(fileName)));
        } catch (Exception e) {
            MRGSLog.error("Can not open gdpr file", e);
            return Optional.empty();
        }
    }

    /**
     * Returns the first list entry whose "language" value matches ignoring case. A missing value
     * reads as "", which never matches, because the language here is never empty. An absent list
     * or no match gives empty, and the page is then loaded without translation.
     */
    private Optional<MRGSMap> getTranslationForLanguage(Optional<MRGSList> translations, String lang) {
        if (!translations.isPresent()) {
            return Optional.empty();
        }
        Iterator it = translations.get().iterator();
        while (it.hasNext()) {
            MRGSMap map = (MRGSMap) it.next();
            if (((String) map.get("language", "")).equalsIgnoreCase(lang)) {
                return Optional.of(map);
            }
        }
        return Optional.empty();
    }

    /**
     * Every reported load error becomes a cancel, run on the main thread. The early return avoids
     * posting work once a result has been sent.
     */
    private void handleError(Exception e) {
        if (this.mAlreadyDismissed) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSGDPRDialog.this.userHasCanceledGDPR();
            }
        });
    }

    /**
     * Exact, case-sensitive membership test against the supported list. Null or empty input is
     * rejected before the list is fetched.
     */
    private boolean isLanguageSupported(String value) {
        if (MRGSStringUtils.isEmpty(value)) {
            return false;
        }
        List<String> languages = MRGSGDPRImpl.getSupportedLanguagesInternal(getActivity());
        return languages.contains(value);
    }

    /**
     * Loads the HTML as a string, not from a URL, using the HTML MIME type and UTF-8 encoding.
     */
    private void loadData(String data) {
        this.mWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }

    /**
     * Inserts the app id only into links that match exactly inside double quotes. Example: with
     * language "de" and app id "123", a quoted terms link ending in lang=de becomes the same link
     * plus "&appId=123", still inside the quotes. A link with a different language, or with more
     * text before the closing quote, is left alone. The privacy link is handled the same way. An
     * empty app id or empty data returns the input unchanged.
     */
    private String modifyTermsLink(String data) {
        if (!MRGSStringUtils.isEmpty(this.appId) && !MRGSStringUtils.isEmpty(data)) {
            String matchedTerms = MATCHER_GDPR_TERMS_LINK + this.language;
            String patternTerms = String.format("\"%s\"", matchedTerms);
            String newPatternTerms = String.format("\"%s&appId=%s\"", matchedTerms, this.appId);
            String withTermsLink = data.replace(patternTerms, newPatternTerms);
            String matchedPrivacy = MATCHER_GDPR_PRIVACY_LINK + this.language;
            String patternPrivacy = String.format("\"%s\"", matchedPrivacy);
            String newPatternPrivacy = String.format("\"%s&appId=%s\"", matchedPrivacy, this.appId);
            return withTermsLink.replace(patternPrivacy, newPatternPrivacy);
        }
        return data;
    }

    /**
     * Runs inline when already on the main thread, which keeps the order of calls there. Otherwise
     * it posts to the main looper.
     */
    private void runOnUiThread(Runnable runnable) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper.getThread() == Thread.currentThread()) {
            runnable.run();
            return;
        }
        new Handler(mainLooper).post(runnable);
    }

    private void sendResult() {
        Bundle data = new Bundle();
        data.putBoolean("ADVERTISING_ACCEPT_RESULT", this.withAdvertising);
        // The receiver gets RESULT_OK for accepted and RESULT_CANCELED for cancelled. The advertising flag is sent in
        // both cases and is always false on cancel.
        if (this.resultReceiver != null) {
            this.resultReceiver.send(this.userAcceptedGDPR ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        }
    }

    /**
     * Below Jelly Bean it does nothing. From Jelly Bean up to KitKat it hides the bars without the
     * sticky immersive flag, and from KitKat on it adds that flag.
     */
    private void setFullScreenMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getDialog().getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Showing takes effect at once: the spinner is shown and the page hidden. Hiding waits for the
     * 50 ms task below.
     */
    private void setProgress(boolean show) {
        this.mInProgress = show;
        if (show) {
            this.mProgress.setVisibility(View.VISIBLE);
            this.mWebView.setVisibility(View.INVISIBLE);
            return;
        }
        // The delayed task checks mInProgress again, so a show request made during the delay wins.
        // Example: a hide at 0 ms and a show at 20 ms leave mInProgress true at 50 ms, so the
        // spinner stays up.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!MRGSGDPRDialog.this.mInProgress) {
                    MRGSGDPRDialog.this.mProgress.setVisibility(View.INVISIBLE);
                    MRGSGDPRDialog.this.mWebView.setVisibility(View.VISIBLE);
                }
            }
        }, 50L);
    }

    /**
     * Packs the builder into the fragment arguments and shows the dialog under the tag "MRGSGDPR".
     * The show is committed through a fragment transaction, so onCreate runs later, not inside
     * this call.
     */
    public static void showGDPR(Activity activity, Builder builder) {
        FragmentManager fm = activity.getFragmentManager();
        MRGSGDPRDialog fragment = new MRGSGDPRDialog();
        fragment.setArguments(builder.build());
        fragment.show(fm, "MRGSGDPR");
    }

    /**
     * Substitution runs only when the page contains one of the two header placeholders. Otherwise
     * the text is returned unchanged.
     */
    private String translateText(String data, MRGSMap values) {
        if (data.contains(GDPR_HEADER) || data.contains(GDPR_UPDATE_HEADER)) {
            List<MRGSPair<String, String>> patterns = Arrays.asList(new MRGSPair<>(GDPR_HEADER, "gdpr_header"), new MRGSPair<>(GDPR_UPDATE_HEADER, "gdpr_update_header"), new MRGSPair<>(GDPR_TEXT, "gdpr_text"), new MRGSPair<>(GDPR_UPDATE_TEXT, "gdpr_update_text"), new MRGSPair<>(GDPR_UPDATE_CHECKBOX, "gdpr_update_check_box"), new MRGSPair<>(GDPR_ADVERTISING_TEXT, "gdpr_advertising_text"), new MRGSPair<>(GDPR_ADVERTISING_CHECK_BOX, "gdpr_advertising_check_box"), new MRGSPair<>(GDPR_SUBMIT_BUTTON, "gdpr_submit_button"), new MRGSPair<>(GDPR_CONTINUE_BUTTON, "gdpr_continue_button"));
            for (MRGSPair<String, String> pair : patterns) {
                // Replaces every occurrence of each placeholder. A key missing from the
                // translation map gives an empty string, so the placeholder disappears rather than
                // showing. Example: with "ko", a gdpr_text value of "X" becomes "X" wrapped in the
                // keep-all paragraph.
                data = data.replace(pair.first, withParagraph((String) values.get(pair.second, "")));
            }
        }
        return data;
    }

    /**
     * Reached only from the page client, after the WebView exists, so mWebView is used without a
     * null check.
     */
    private void userHasAcceptedGDPR(boolean advertising) {
        if (this.mAlreadyDismissed) {
            return;
        }
        this.mAlreadyDismissed = true;
        this.mWebView.stopLoading();
        this.withAdvertising = advertising;
        this.userAcceptedGDPR = true;
        // The flags are set first because sendResult builds its bundle from them. Dismissing with
        // state loss allowed lets the dialog close even after the activity has saved its state.
        sendResult();
        dismissAllowingStateLoss();
    }

    /**
     * Flags are forced false, so a cancel always reports advertising as false.
     */
    private void userHasCanceledGDPR() {
        if (this.mAlreadyDismissed) {
            return;
        }
        this.mAlreadyDismissed = true;
        // The null check is needed because onCreate can cancel before onCreateView has made the
        // WebView.
        if (this.mWebView != null) {
            this.mWebView.stopLoading();
        }
        this.withAdvertising = false;
        this.userAcceptedGDPR = false;
        sendResult();
        dismissAllowingStateLoss();
    }

    // Korean text must not break inside words
    private String withParagraph(String value) {
        return "ko".equals(this.language) ? "<p style=\"word-break: keep-all; margin: 0; padding: 0;\">" + value + "</p>" : value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSLog.vp("MRGSGDPRDialog Activity onCreate");
        // With invalid arguments the dialog cancels at once. The receiver, if present, gets
        // RESULT_CANCELED. When onCreateView then fails to read the missing file, its cancel is a
        // no-op.
        if (!extractDataFromArguments(getArguments())) {
            userHasCanceledGDPR();
        } else {
            // Resetting to false only for valid arguments keeps the cancel above from being
            // followed by a second result during view setup.
            this.mAlreadyDismissed = false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back is routed to cancel instead of a plain close, so the receiver still gets a result.
        return new Dialog(getActivity(), R.style.GDPRTheme) {
            @Override
            public void onBackPressed() {
                MRGSGDPRDialog.this.userHasCanceledGDPR();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout rootFrame = createRootLayout(inflater.getContext());
        addWebView(rootFrame);
        addProgressBar(rootFrame);
        // The spinner goes up before loading, and onPageFinished takes it down.
        setProgress(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Processing order is: read the asset, translate it when a translation exists, then tag
        // the links. Tagging after translation also covers links that the translated text brings
        // in.
        Optional<String> gdprOptional = getGdprDataFromFile(this.gdprFileName);
        if (gdprOptional.isPresent()) {
            Optional<MRGSList> translationOptional = MRGSGDPRImpl.getGDPRTranslation(getActivity());
            Optional<MRGSMap> values = getTranslationForLanguage(translationOptional, this.language);
            boolean translated = values.isPresent();
            String html = gdprOptional.get();
            if (translated) {
                html = translateText(html, values.get());
            }
            loadData(modifyTermsLink(html));
        } else {
            userHasCanceledGDPR();
        }
        return rootFrame;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Collects the dialog settings for showGDPR. Fields left unset become null in the bundle,
     * except the colour, which defaults to 0, and the link flag, which defaults to false. Language
     * is written only when set.
     */
    public static class Builder {
        private String appId;
        private String fileName;
        private String language;
        private ResultReceiver resultReceiver;
        private int webViewColor;
        private boolean isExternalLinksInWebView = false;

        Bundle build() {
            Bundle bundle = new Bundle();
            bundle.putString(MRGSGDPRDialog.EXTRA_APP_ID, this.appId);
            bundle.putString(MRGSGDPRDialog.FILE_KEY, this.fileName);
            if (this.language != null) {
                bundle.putString(MRGSGDPRDialog.LANGUAGE_KEY, this.language);
            }
            // Written even when never set, so an unset colour arrives as 0, not the black fallback
            // used by the dialog.
            bundle.putInt(MRGSGDPRDialog.COLOR_KEY, this.webViewColor);
            bundle.putBoolean(MRGSGDPRDialog.EXTERNAL_LINKS_IN_WEB_VIEW, this.isExternalLinksInWebView);
            bundle.putParcelable(MRGSGDPRDialog.RECEIVER_KEY, this.resultReceiver);
            return bundle;
        }

        void setAppId(String appId) {
            this.appId = appId;
        }

        void setFileName(String fileName) {
            this.fileName = fileName;
        }

        void setLanguage(String language) {
            this.language = language;
        }

        void setResultReceiver(ResultReceiver resultReceiver) {
            this.resultReceiver = resultReceiver;
        }

        void setWebViewColor(int color) {
            this.webViewColor = color;
        }

        void setWebViewForExternalLinks(boolean set) {
            this.isExternalLinksInWebView = set;
        }
    }

    /**
     * Copies page console messages, with their level, to the SDK log. Default handling still
     * follows.
     */
    private class SupportWebChromeClient extends WebChromeClient {
        private SupportWebChromeClient() {
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String message = String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message());
            MRGSLog.vp("MRGSGDPR Console " + message);
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Intercepts navigation from the consent page. Form submits become results, and any other link
     * opens outside the dialog.
     */
    private class SupportWebViewClient extends WebViewClient {
        /**
         * True from a form submit until its delayed check finds no agreement. While it is true,
         * every navigation is blocked.
         */
        private boolean isFinishing;

        private SupportWebViewClient() {
            this.isFinishing = false;
        }

        /**
         * Plain substring checks on the submitted URL. A URL containing both checkboxAgree and
         * checkboxContact accepts with advertising. checkboxAgree alone accepts without
         * advertising. Without checkboxAgree the dialog stays open, and this flag is cleared so
         * the user can submit again.
         */
        private void dismissIfNeeded(String url) {
            boolean hasAgree = url.contains("checkboxAgree");
            boolean hasContact = url.contains("checkboxContact");
            if (hasAgree) {
                MRGSGDPRDialog.this.userHasAcceptedGDPR(hasContact);
            } else {
                this.isFinishing = false;
            }
        }

        /**
         * Hides the spinner through the delayed path in setProgress.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            MRGSGDPRDialog.this.mPageLoaded = true;
            super.onPageFinished(view, url);
            MRGSGDPRDialog.this.setProgress(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Any error reported through this callback cancels the whole dialog.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            MRGSGDPRDialog.this.handleError(new IOException(description + " (" + errorCode + ")"));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // Returning true stops the WebView from loading the URL itself. Only these checks
            // decide where navigation goes.
            if (this.isFinishing) {
                return true;
            }
            // The form submits to about:blank with the checkbox states in the URL
            if (url.startsWith(MRGSGDPRDialog.FORM_SUBMIT_URL)) {
                this.isFinishing = true;
                // The decision is delayed by 128 ms on the main handler rather than made inside
                // this callback.
                MRGSGDPRDialog.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SupportWebViewClient.this.dismissIfNeeded(url);
                    }
                }, 128L);
                return true;
            }
            Log.d("MRGSGDPR", "Opening external URL - " + url);
            Activity activity = MRGSGDPRDialog.this.getActivity();
            // Opens the link in the in-app web activity only when that option is on and the
            // fragment is still attached. Otherwise it sends a view intent, so the system picks
            // the handler.
            if (MRGSGDPRDialog.this.isExternalLinksInWebView && activity != null) {
                MRGSWebViewActivity.start(activity, url, "GDPR");
                return true;
            }
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            MRGSGDPRDialog.this.startActivity(intent);
            return true;
        }
    }
}
