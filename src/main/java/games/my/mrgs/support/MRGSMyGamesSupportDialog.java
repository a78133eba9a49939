/*
 * Configures and opens the support screen, and reports back when that screen closes or fails.
 * Setters write into one MRGSMyGamesSupportParams object, and show hands it to
 * MyGamesSupportActivity once the support module is initialized. setListener registers a local
 * broadcast receiver for the activity's callback action. When a callback arrives, the receiver
 * notifies the listener and may show an error alert, then unregisters itself. Builder holds plain
 * values and, on the UI thread, creates a dialog, copies across the values that are set and shows
 * it.
 */
package games.my.mrgs.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.support.internal.ui.support.MyGamesSupportActivity;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * Class used to open MRGSMyGamesSupport activity with UI
 */
@SuppressWarnings("UnusedDeclaration")
public class MRGSMyGamesSupportDialog {
    /**
     * Category that showFeedback and Builder.showFeedbackOnUIThread write into the params before
     * showing.
     */
    public static final String CATEGORY_FEEDBACK = "feedback";

    /**
     * These defaults only seed the Builder's error fields, so a dialog made by a Builder gets
     * these texts unless they are overridden with non-empty values.
     */
    private final static String ERROR_TITLE_DEFAULT = "Connection error";
    private final static String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    private final static String ERROR_BUTTON_DEFAULT = "OK";
    /**
     * Handler notified when the support activity is closed or reports an error.
     */
    private OnUiListener mListener;

    public interface OnUiListener {
        /**
         * Activity closed
         */
        void onClosed();

        /**
         * Error occurred
         * @param ex exception
         * @return true - don't show error dialog. false - default action.
         */
        boolean onError(Exception ex);
    }

    /**
     * Each dialog owns one params object that all setters change in place, and every show call
     * passes that same object to the activity.
     */
    private final MRGSMyGamesSupportParams params = new MRGSMyGamesSupportParams();
    private final Activity activity;

    public MRGSMyGamesSupportDialog(Activity activity) {
        this.activity = activity;

        // On API 21 and above, both permission dialogs default to the Material light alert theme;
        // the overloads that take a theme replace it afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            params.setRequestRationalDialogTheme(android.R.style.Theme_Material_Light_Dialog_Alert);
            params.setRequestSettingsDialogTheme(android.R.style.Theme_Material_Light_Dialog_Alert);
        }
    }

    public void addExtraParam(String extraParam) {
        params.setExtraParam(extraParam);
    }

    public void setCategory(String category) {
        params.setCategory(category);
    }

    public void setCode(String code) {
        params.setCode(code);
    }

    public void setErrorButton(String errorButton) {
        params.setErrorButton(errorButton);
    }

    public void setErrorMessage(String errorMessage) {
        params.setErrorMessage(errorMessage);
    }

    public void setErrorTitle(String errorTitle) {
        params.setErrorTitle(errorTitle);
    }

    public void setFullscreen(boolean fullscreen) {
        params.setFullscreen(fullscreen);
    }

    /**
     * The receiver is registered only here, so close and error callbacks are observed only if this
     * is called before show.
     */
    public void setListener(OnUiListener listener) {
        mListener = listener;
        registerReceiver();
    }

    public void setLocalizationLanguage(String language) {
        params.setLocalizationLanguage(language);
    }

    public void setRequestRationalActivityClassName(String className) {
        params.setRequestRationalActivityClassName(className);
    }

    /**
     * This overload leaves the theme as the constructor set it.
     */
    public void setRequestRationalDialogParams(String header, String text) {
        params.setRequestRationalDialogHeader(header);
        params.setRequestRationalDialogText(text);
    }

    /**
     *
     * @param header dialog title
     * @param text dialog content
     * @param theme dialog theme. Better to use ones these from <code>android.R.style</code>.
     */
    public void setRequestRationalDialogParams(String header, String text, int theme) {
        params.setRequestRationalDialogHeader(header);
        params.setRequestRationalDialogText(text);
        params.setRequestRationalDialogTheme(theme);
    }

    public void setRequestSettingClassName(String className) {
        params.setRequestSettingClassName(className);
    }

    /**
     * The theme is left as is here; the header, text and toast message are stored even when null.
     */
    public void setRequestSettingsDialogParams(String header, String text, String toastMessage) {
        params.setRequestSettingsDialogText(text);
        params.setRequestSettingsDialogHeader(header);
        params.setRequestSettingsToastMessage(toastMessage);
    }

    public void setRequestSettingsDialogParams(String header, String text, String toastMessage, int theme) {
        params.setRequestSettingsDialogText(text);
        params.setRequestSettingsDialogHeader(header);
        params.setRequestSettingsToastMessage(toastMessage);
        params.setRequestSettingsDialogTheme(theme);
    }

    public void setRequestSettingsDialogParams(String header, String text, String toastMessage, int theme, String positiveButton, String negativeButton) {
        params.setRequestSettingsDialogText(text);
        params.setRequestSettingsDialogHeader(header);
        params.setRequestSettingsToastMessage(toastMessage);
        params.setRequestSettingsDialogTheme(theme);
        params.setRequestSettingsPositiveButton(positiveButton);
        params.setRequestSettingsNegativeButton(negativeButton);
    }

    public void setText(String text) {
        // The text is HTML-escaped before it is stored, so for example "a<b" is stored as
        // "a&lt;b".
        params.setText(TextUtils.htmlEncode(text));
    }



    public void setWritePermissionRationaleDialogParams(String title,
                                                        String message,
                                                        String okButton,
                                                        String cancelButton) {
        params.setWritePermissionRationaleDialogParams(title, message, okButton, cancelButton);
    }

    public void setWritePermissionSettingsDialogParams(String title,
                                                       String message,
                                                       String settingsButton,
                                                       String cancelButton) {
        params.setWritePermissionSettingsDialogParams(title, message, settingsButton, cancelButton);
    }

    /**
     * Show the dialog for user.
     */
    public void show() {
        MRGSMyGamesSupport ui = MRGSMyGamesSupport.getInstance();
        // The activity is launched only when the module has run init and a support instance
        // exists; otherwise an error is logged and nothing opens.
        if (MRGSMyGamesSupportModule.isInitialized() && ui != null) {
            MyGamesSupportActivity.show(activity, params);
        } else {
            MRGSLog.error("MRGSMyGamesSupportDialog is called but MRGSMyGamesSupportModule not initialized");
        }
    }

    public void showFeedback() {
        // Any category set earlier is replaced by the feedback category.
        params.setCategory(MRGSMyGamesSupportDialog.CATEGORY_FEEDBACK);
        show();
    }

    // Broadcast receiver
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receive activity close / error message from activity here.
            if (intent.getAction().equals("MRGSMyGamesSupportActivityCallback")) {
                // A missing or empty ERROR_MESSAGE extra means the activity closed normally, and
                // anything else is treated as an error.
                String errorMessage = intent.getStringExtra("ERROR_MESSAGE");
                if (!MRGSStringUtils.isEmpty(errorMessage)) {
                    Exception ex = new Exception(errorMessage);
                    // The alert appears when a listener is set and its onError returns false, and
                    // its message joins the configured error message and the broadcast text with a
                    // space, e.g. "Fail to load page timeout".
                    if (mListener != null && !mListener.onError(ex))
                        showErrorDialog(params.getErrorTitle(), params.getErrorMessage() + " " + errorMessage);
                } else {
                    if (mListener != null) {
                        mListener.onClosed();
                    }
                }
            }
            // The receiver removes itself after the first broadcast, so each setListener call
            // yields at most one callback, and a later show needs setListener again to be
            // observed.
            unRegisterReceiver();
        }
    };

    private void registerReceiver() {
        if (activity != null) {
            // Unregistering first means repeated setListener calls never leave the same receiver
            // registered twice; with a null activity no receiver is registered at all.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);
            IntentFilter intentFilter = new IntentFilter("MRGSMyGamesSupportActivityCallback");
            LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    private void showErrorDialog(String errorTitle, String errorMessage) {
        // The alert is built on the dialog's activity, and its single button uses the configured
        // error button label and only dismisses the alert.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(errorTitle);
        builder.setMessage(errorMessage);
        builder.setPositiveButton(params.getErrorButton(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    private void unRegisterReceiver() {
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Stores settings without touching any dialog; each showOnUIThread call builds a new dialog
     * from the values current at the moment the runnable runs.
     */
    public static class Builder {
        private OnUiListener mListener;
        private String mCategory;
        private String mExtraParam;
        private String mText;
        private String mRequestSettingsDialogText;
        private String mRequestSettingsDialogHeader;
        private String mRequestRationalDialogHeader;
        private String mRequestRationalDialogText;
        private String mRequestSettingsNegativeButton;
        private String mRequestSettingsPositiveButton;
        private String mRequestSettingsToastMessage;
        /**
         * Error texts start at the defaults, so they pass the non-empty checks in showOnUIThread
         * unless set to null or empty.
         */
        private String mErrorMessage = ERROR_MESSAGE_DEFAULT;
        private String mErrorTitle = ERROR_TITLE_DEFAULT;
        private String mErrorButton = ERROR_BUTTON_DEFAULT;
        private String code;
        private Activity activity;
        private String localizationLanguage;

        /**
         * Defaults to false and is always copied to the dialog, unlike the string fields.
         */
        private boolean mFullscreen;
        private String writePermissionRationaleTitle;
        private String writePermissionRationaleMessage;
        private String writePermissionRationaleOkButton;
        private String writePermissionRationaleCancelButton;

        private String writePermissionSettingsTitle;
        private String writePermissionSettingsMessage;
        private String writePermissionSettingsSettingsButton;
        private String writePermissionSettingsCancelButton;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public void setCategory(String category) {
            mCategory = category;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setErrorButton(String errorButton) {
            mErrorButton = errorButton;
        }

        public void setErrorMessage(String errorMessage) {
            mErrorMessage = errorMessage;
        }

        public void setErrorTitle(String errorTitle) {
            mErrorTitle = errorTitle;
        }

        public void setExtraParam(String extraParam) {
            mExtraParam = extraParam;
        }

        /**
         * Shows the support screen in fullscreen mode when set to true.
         * @param fullscreen flag
         */
        public void setFullscreen(boolean fullscreen) {
            mFullscreen = fullscreen;
        }

        public void setListener(OnUiListener listener) {
            mListener = listener;
        }

        public void setLocalizationLanguage(String language) {
            localizationLanguage = language;
        }

        public void setRequestRationalDialogHeader(String requestRationalDialogHeader) {
            mRequestRationalDialogHeader = requestRationalDialogHeader;
        }

        public void setRequestRationalDialogText(String requestRationalDialogText) {
            mRequestRationalDialogText = requestRationalDialogText;
        }

        public void setRequestSettingsDialogHeader(String requestSettingsDialogHeader) {
            mRequestSettingsDialogHeader = requestSettingsDialogHeader;
        }

        public void setRequestSettingsDialogText(String requestSettingsDialogText) {
            mRequestSettingsDialogText = requestSettingsDialogText;
        }

        public void setRequestSettingsNegativeButton(String requestSettingsNegativeButton) {
            mRequestSettingsNegativeButton = requestSettingsNegativeButton;
        }

        public void setRequestSettingsPositiveButton(String requestSettingsPositiveButton) {
            mRequestSettingsPositiveButton = requestSettingsPositiveButton;
        }

        public void setRequestSettingsToastMessage(String requestSettingsToastMessage) {
            mRequestSettingsToastMessage = requestSettingsToastMessage;
        }

        public void setText(String text) {
            mText = text;
        }

        public void setWritePermissionRationaleDialogParams(String title, String message, String okButton, String cancelButton) {
            writePermissionRationaleTitle = title;
            writePermissionRationaleMessage = message;
            writePermissionRationaleOkButton = okButton;
            writePermissionRationaleCancelButton = cancelButton;
        }

        public void setWritePermissionSettingsDialogParams(String title, String message, String settingsButton, String cancelButton) {
            writePermissionSettingsTitle = title;
            writePermissionSettingsMessage = message;
            writePermissionSettingsSettingsButton = settingsButton;
            writePermissionSettingsCancelButton = cancelButton;
        }

        public void showFeedbackOnUIThread() {
            // This overwrites any category set earlier on this builder, and the change persists
            // for later calls.
            setCategory(MRGSMyGamesSupportDialog.CATEGORY_FEEDBACK);
            showOnUIThread();
        }

        public void showOnUIThread() {
            // The dialog, its receiver and any error alert are created on the UI thread whatever
            // thread the caller is on.
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    MRGSMyGamesSupportDialog dialog = new MRGSMyGamesSupportDialog(activity);

                    // Only non-empty values are copied, so the params keep their own defaults for
                    // anything not set here.
                    if (MRGSStringUtils.isNotEmpty(code)) {
                        dialog.setCode(code);
                    }

                    // Header and text must both be non-empty; if either is missing, neither is
                    // applied.
                    if (!TextUtils.isEmpty(mRequestRationalDialogHeader) && !TextUtils.isEmpty(mRequestRationalDialogText)) {
                        dialog.setRequestRationalDialogParams(mRequestRationalDialogHeader, mRequestRationalDialogText);
                    }

                    // The positive and negative button labels stored on this builder are passed
                    // along with the header and text when they are not empty.
                    if (!TextUtils.isEmpty(mRequestSettingsDialogHeader) && !TextUtils.isEmpty(mRequestSettingsDialogText)) {
                        // The toast message is passed even when empty or null, because only the
                        // header and text are checked.
                        dialog.setRequestSettingsDialogParams(mRequestSettingsDialogHeader, mRequestSettingsDialogText, mRequestSettingsToastMessage);
                        if (!TextUtils.isEmpty(mRequestSettingsPositiveButton)) {
                            dialog.params.setRequestSettingsPositiveButton(mRequestSettingsPositiveButton);
                        }
                        if (!TextUtils.isEmpty(mRequestSettingsNegativeButton)) {
                            dialog.params.setRequestSettingsNegativeButton(mRequestSettingsNegativeButton);
                        }
                    }

                    if (!TextUtils.isEmpty(mErrorMessage)) {
                        dialog.setErrorMessage(mErrorMessage);
                    }

                    if (!TextUtils.isEmpty(mErrorTitle)) {
                        dialog.setErrorTitle(mErrorTitle);
                    }

                    if (!TextUtils.isEmpty(mErrorButton)) {
                        dialog.setErrorButton(mErrorButton);
                    }

                    if (!TextUtils.isEmpty(mCategory)) {
                        dialog.setCategory(mCategory);
                    }

                    if (!TextUtils.isEmpty(mText)) {
                        dialog.setText(mText);
                    }

                    if (!TextUtils.isEmpty(mExtraParam)) {
                        dialog.addExtraParam(mExtraParam);
                    }

                    if (MRGSStringUtils.isNotEmpty(localizationLanguage)) {
                        dialog.setLocalizationLanguage(localizationLanguage);
                    }

                    // Both write-permission groups are passed every time, including null values.
                    dialog.setWritePermissionRationaleDialogParams(writePermissionRationaleTitle, writePermissionRationaleMessage, writePermissionRationaleOkButton, writePermissionRationaleCancelButton);

                    dialog.setWritePermissionSettingsDialogParams(writePermissionSettingsTitle, writePermissionSettingsMessage, writePermissionSettingsSettingsButton, writePermissionSettingsCancelButton);

                    // The receiver is registered before show so that it is already in place when
                    // the activity reports back; with a null listener the first broadcast only
                    // unregisters it.
                    dialog.setListener(mListener);
                    dialog.setFullscreen(mFullscreen);
                    dialog.show();
                }
            });
        }
    }
}
