/*
 * Base for the flow's pages: each one names an asset file, with a fallback asset, and loads it as
 * a string of HTML. Subclasses may declare a previous page for back navigation and must send URLs
 * to the matching UrlProcessor overload.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.InputStream;

import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class WebPage {

    private static final String TAG = "MRGSCoppaDialog";

    private final String pageFile;
    private final String defaultPageFile;

    /**
     * @param pageFile - path to current page in assets
     *                 If pageFile is not exists, then use defaultPageFile
     * @param defaultPageFile - path to default page in assets
     */
    public WebPage(@NonNull String pageFile, @NonNull String defaultPageFile) {
        this.pageFile = pageFile;
        this.defaultPageFile = defaultPageFile;
    }

    public boolean hasPreviousPage() {
        // Relies on getPreviousPage, so subclasses that override it automatically become able to
        // go back.
        return getPreviousPage() != null;
    }

    @NonNull
    public String getContent(@NonNull Context context) throws AssertionError {
        String content = readContent(context, this.pageFile);

        // The fallback is read when the primary file gives null (open or read failed) or an empty
        // string; the fallback's result is returned as it is.
        if (MRGSStringUtils.isEmpty(content)) {
            content = readContent(context, this.defaultPageFile);
        }
        return content;
    }

    @Nullable
    private String readContent(@NonNull Context context, @NonNull String file) {
        try {
            // Paths are relative to the app's assets folder, such as coppa/mrgscoppa_email.html.
            InputStream inputStream = context.getAssets().open(file);
            return MRGSStreamUtils.streamToString(inputStream);
        } catch (Exception e) {
            // Every failure is logged and turned into null, so the caller can try the fallback.
            Log.e(TAG, "Could not open COPPA file: " + file, e);
            return null;
        }
    }

    @Nullable
    public Class<?> getPreviousPage() {
        return null;
    }

    /**
     * Each implementation calls processor.onProcess(this, url), so overload resolution on the
     * subclass type selects the handler.
     */
    public abstract void process(@NonNull UrlProcessor processor, @NonNull String url);
}
