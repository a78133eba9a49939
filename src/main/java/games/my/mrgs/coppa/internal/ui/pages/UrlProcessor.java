/*
 * Visitor over the four page types: each page's process calls the overload for its own class, so
 * the router handles URLs per page without type checks.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
interface UrlProcessor {
    void onProcess(@NonNull BirthdayPage page, @Nullable String url);
    void onProcess(@NonNull EmailPage page, @Nullable String url);
    void onProcess(@NonNull CheckResultPage page, @Nullable String url);
    void onProcess(@NonNull RestrictPage page, @Nullable String url);
}
