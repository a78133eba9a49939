package games.my.mrgs.coppa.internal.ui;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The COPPA dialog (view) and what drives it (presenter).
 */
public interface Contract {

    interface View {
        Context getContext();

        void showLoader(@NonNull String textToLoader);

        void hideLoader();

        void showPage(@NonNull String data);

        void hideKeyboard();

        void showError(@NonNull String title, @NonNull String message);

        void closeDialog();
    }

    interface Presenter {
        void loadContent();

        /** A link clicked on a page. */
        void processUrl(String url);

        void onBackPressed();

        void onDetach();
    }
}
