/*
 * Shows the COPPA flow as a full-screen DialogFragment around a WebView, with CoppaPresenter
 * deciding what the dialog displays. show() puts the options and a result callback into the
 * fragment arguments. onCreate turns those arguments into a presenter, and dismisses the dialog if
 * they cannot be read. onViewCreated binds the views, configures the WebView and then asks the
 * presenter to load content. The presenter drives the screen back through the Contract.View
 * methods. Back presses go to the presenter, and onDestroyView detaches it.
 */
package games.my.mrgs.coppa.internal.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.coppa.internal.CoppaStorage;
import games.my.mrgs.coppa.internal.utils.AlertUtils;
import games.my.mrgs.coppa.internal.utils.KeyboardUtils;
import games.my.mrgs.gdpr.R;

/**
 * Manage presenter and Contract.View
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CoppaDialog extends DialogFragment implements Contract.View {

    /**
     * Used both as the log tag and as the fragment manager tag the dialog is shown under.
     */
    private static final String TAG = "MRGSCoppaDialog";

    private static final String EXTRA_OPTIONS = "coppa_options";
    private static final String EXTRA_CALLBACK = "callback";

    private Contract.Presenter presenter;
    private WebView webView;
    private View loaderView;
    private TextView loaderTextView;

    /**
     * Either argument may be null; both are stored as fragment arguments, which the framework
     * keeps when it recreates the fragment, so onCreate can rebuild the presenter from them.
     */
    public static void show(@NonNull final Activity activity,
                            @Nullable final CoppaOptions options,
                            @Nullable final ResultReceiver callback
    ) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_OPTIONS, options);
        bundle.putParcelable(EXTRA_CALLBACK, callback);

        DialogFragment fragment = new CoppaDialog();
        fragment.setArguments(bundle);
        fragment.show(activity.getFragmentManager(), TAG);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // The presenter must exist before onViewCreated, which calls loadContent on it; if
        // building it fails, presenter stays null and the dialog is dismissed.
        boolean isOk = createPresenter(getArguments());
        if (!isOk) {
            Log.d(TAG, "Couldn't extract arguments, so close the dialog");
            dismissAllowingStateLoss();
        }
    }

    private boolean createPresenter(@Nullable final Bundle bundle) {
        // A missing or empty arguments bundle means show() was not the entry point, so there is
        // nothing to build a presenter from.
        if (bundle == null || bundle.isEmpty()) {
            Log.d(TAG, "Arguments cannot be null or empty");
            return false;
        }

        CoppaOptions coppaOptions;
        ResultReceiver callback;

        // Throwable is caught so that any failure while unparcelling the arguments ends in
        // dismissal instead of a crash.
        try {
            coppaOptions = bundle.getParcelable(EXTRA_OPTIONS);
            callback = bundle.getParcelable(EXTRA_CALLBACK);
        } catch (Throwable throwable) {
            Log.d(TAG, "Extract arguments, failed: " + throwable);
            return false;
        }

        // Requires the MRGSCOPPA instance to be a CoppaIml; any other type throws
        // ClassCastException here, which is not caught.
        CoppaIml coppaIml = (CoppaIml) MRGSCOPPA.getInstance();
        CoppaStorage emailStorage = coppaIml.getEmailStorage();
        presenter = new CoppaPresenter(
                this,
                coppaOptions,
                emailStorage,
                callback
        );
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding onBackPressed without calling super stops Dialog from cancelling itself, so
        // the presenter decides what back does.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                CoppaDialog.this.onBackPressed();
            }
        };
    }

    @Override
    public int getTheme() {
        return R.style.CoppaDialogTheme;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // not implemented
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_coppa, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.web_view);
        loaderView = view.findViewById(R.id.loader_view);
        loaderTextView = view.findViewById(R.id.loader_text);

        applyRootLayout(view);
        applyWebViewSettings(webView);

        // presenter is null only when argument extraction failed, and in that case the dialog is
        // already being dismissed, so nothing is loaded.
        if (presenter != null) {
            presenter.loadContent();
        }
    }

    private void applyRootLayout(@NonNull final View view) {
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void applyWebViewSettings(final WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        // The WebViewClient is built with the presenter, so presenter must already be set when
        // this runs.
        webView.setWebViewClient(new WebClient(presenter));
        webView.setWebChromeClient(new ChromeClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // A minimum of 1 keeps WebView from enlarging small text, so the page's own font sizes
        // apply.
        webSettings.setMinimumFontSize(1);
        webSettings.setMinimumLogicalFontSize(1);

        // setSafeBrowsingEnabled exists only from API 26, hence the version guard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public Context getContext() {
        // Returns the application context rather than the Activity, so whatever keeps this context
        // does not hold on to the Activity.
        return getActivity().getApplicationContext();
    }

    @Override
    public void showLoader(@NonNull String textToLoader) {
        // The View callbacks can arrive from the presenter after the fragment is detached, so each
        // one returns early in that state instead of touching views.
        if (isDetached()) {
            return;
        }
        loaderTextView.setText(textToLoader);
        loaderView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoader() {
        if (isDetached()) {
            return;
        }
        loaderView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showPage(@NonNull String data) {
        if (isDetached()) {
            return;
        }

        // The page HTML is passed in as a string, not a URL, and is decoded as UTF-8 with no base
        // URL.
        webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }

    @Override
    public void hideKeyboard() {
        if (isDetached()) {
            return;
        }
        KeyboardUtils.hideKeyboard(getDialog());
    }

    @Override
    public void showError(@NonNull final String title,
                          @NonNull final String message) {
        if (isDetached()) {
            return;
        }

        // getActivity can be null while the fragment is not attached to an Activity, so the alert
        // is skipped in that case.
        Activity activity = getActivity();
        if (activity != null) {
            AlertUtils.showAlert(activity, title, message);
        }
    }

    @Override
    public void closeDialog() {
        if (isDetached()) {
            return;
        }
        // Stops any page still loading before the dialog is dismissed; dismissAllowingStateLoss
        // lets the dismissal go through even after the Activity has saved its state.
        webView.stopLoading();
        dismissAllowingStateLoss();
    }

    /**
     * The dialog never closes itself on back; closing or moving to another page is left to the
     * presenter.
     */
    private void onBackPressed() {
        if (isDetached()) {
            return;
        }
        if (presenter != null) {
            presenter.onBackPressed();
        }
    }

    @Override
    public void onDestroyView() {
        // The presenter is detached before the views are destroyed, which comes before later View
        // calls can reach released views.
        if (presenter != null) {
            presenter.onDetach();
        }

        super.onDestroyView();
    }
}
