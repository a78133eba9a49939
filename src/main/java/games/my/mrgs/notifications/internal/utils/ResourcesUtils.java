/*
 * Looks up resource ids by name in the app's own package for one resource type at a time, and maps
 * an id back to its entry name. Each getter returns ID_NULL when nothing matches.
 */
package games.my.mrgs.notifications.internal.utils;

import android.content.Context;
import android.content.res.Resources;

public final class ResourcesUtils {
    /**
     * Resources.getIdentifier returns 0 when no resource has that name and type, so callers
     * compare the result with this constant.
     */
    public static final int ID_NULL = 0;

    private static final String TYPE_DRAWABLE = "drawable";
    private static final String TYPE_STRING = "string";
    private static final String TYPE_LAYOUT = "layout";
    private static final String TYPE_VIEW_ID = "id";
    private static final String TYPE_MIPMAP = "mipmap";

    public static int getDrawableId(Context context, String resName) {
        return context.getResources().getIdentifier(resName, TYPE_DRAWABLE, context.getPackageName());
    }

    public static int getLayoutId(Context context, String resName) {
        return context.getResources().getIdentifier(resName, TYPE_LAYOUT, context.getPackageName());
    }

    public static int getMipmapId(Context context, String resName) {
        return context.getResources().getIdentifier(resName, TYPE_MIPMAP, context.getPackageName());
    }

    public static int getStringId(Context context, String resName) {
        return context.getResources().getIdentifier(resName, TYPE_STRING, context.getPackageName());
    }

    public static int getViewId(Context context, String resName) {
        return context.getResources().getIdentifier(resName, TYPE_VIEW_ID, context.getPackageName());
    }

    /**
     * A drawable with the name wins; the mipmap lookup runs only when no drawable exists. For
     * example, a name that exists only as a mipmap falls through to the second lookup and returns
     * the mipmap id, and a name found in neither type returns ID_NULL.
     */
    public static int getDrawableOrMipmapId(Context context, String resourceName) {
        final Resources resources = context.getResources();
        int resId = resources.getIdentifier(resourceName, TYPE_DRAWABLE, context.getPackageName());
        if (resId == ID_NULL) {
            resId = resources.getIdentifier(resourceName, TYPE_MIPMAP, context.getPackageName());
        }
        return resId;
    }

    /**
     * An id with no matching resource throws Resources.NotFoundException, which is turned into a
     * null result.
     */
    public static String getResourceEntryName(Context context, int resId) {
        final Resources res = context.getResources();
        try {
            return res.getResourceEntryName(resId);
        } catch (Resources.NotFoundException ex) {
            return null;
        }
    }

    private ResourcesUtils() {
        // prevent instantiation
    }
}
