package games.my.mrgs.support;

import androidx.annotation.NonNull;

/**
 * A page of the support widget, by its path (the empty path is the widget's main page).
 */
public final class MRGSMyGamesSupportWidgetPage {

    private final String path;

    private MRGSMyGamesSupportWidgetPage(String path) {
        this.path = path;
    }

    @NonNull
    public static MRGSMyGamesSupportWidgetPage makeCustomPath(@NonNull String path) {
        return new MRGSMyGamesSupportWidgetPage(path);
    }

    @NonNull
    public String getPath() {
        return path;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSMyGamesSupportWidgetPage{path='" + path + "'}";
    }
}
