/*
 * Holds one instance of each of the four pages, tracks the current one, and turns URLs coming from
 * the WebView into page changes or listener events. The constructor builds every page up front,
 * keyed by its class. The show methods, goBack and the URL handlers all switch pages through
 * changePage, which notifies the listener. processUrl uses each page's process method to reach the
 * onProcess overload for that page's type. Until a show method runs, currentPage is null and URLs
 * and back requests are ignored.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.net.UrlQuerySanitizer;
import android.util.Log;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.HashMap;
import java.util.Map;

import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class PageRouter implements UrlProcessor {

    @NonNull
    private final CoppaOptions coppaOptions;
    @NonNull
    private final OnRouteListener listener;

    /**
     * Keyed by page class, so getPreviousPage results can be looked up directly.
     */
    private final Map<Class<?>, WebPage> pages = new HashMap<>();
    /**
     * Null until the first show call.
     */
    private WebPage currentPage;

    public PageRouter(@NonNull final CoppaOptions coppaOptions,
                      @NonNull final OnRouteListener listener) {
        this.coppaOptions = coppaOptions;
        this.listener = listener;

        prepareRoutes();
    }

    /**
     * Each page uses the file path from the options first, then the bundled asset given here when
     * that file is missing or empty.
     */
    private void prepareRoutes() {
        BirthdayPage birthdayPage = new BirthdayPage(coppaOptions.getBirthdayFile(), "coppa/mrgscoppa_birthday.html");
        pages.put(BirthdayPage.class, birthdayPage);

        EmailPage emailPage = new EmailPage(coppaOptions.getEmailFile(), "coppa/mrgscoppa_email.html");
        pages.put(EmailPage.class, emailPage);

        CheckResultPage checkPage = new CheckResultPage(coppaOptions.getCheckFile(), "coppa/mrgscoppa_check.html");
        pages.put(CheckResultPage.class, checkPage);

        RestrictPage restrictPage = new RestrictPage(coppaOptions.getRestrictFile(), "coppa/mrgscoppa_restrict.html");
        pages.put(RestrictPage.class, restrictPage);
    }

    // ================================================================================================
    // WebPage changes
    // ================================================================================================

    public void showBirthday() {
        WebPage page = pages.get(BirthdayPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: birthday");
        changePage(page);
    }

    public void showEmail() {
        WebPage page = pages.get(EmailPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: email");
        changePage(page);
    }

    public void showCheckResult(@NonNull String email) {
        // The cast holds because the map only ever stores a CheckResultPage under this key; the
        // email is set before changePage so the listener's load sees it.
        CheckResultPage page = (CheckResultPage) pages.get(CheckResultPage.class);
        page.setEmail(email);

        Log.d("MRGSCOPPA.Navigation", "show page: check result");
        changePage(page);
    }

    public void showRestrict() {
        WebPage page = pages.get(RestrictPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: restrict result");
        changePage(page);
    }

    // ================================================================================================
    // Back navigation
    // ================================================================================================

    public boolean canGoBack() {
        // True only on EmailPage and CheckResultPage, the two pages that override getPreviousPage.
        return currentPage != null && currentPage.hasPreviousPage();
    }

    public void goBack() {
        if (currentPage == null) {
            return;
        }

        // For a page without a previous page, this is null; pages.get(null) then returns null, and
        // changePage does nothing.
        Class<?> previousClass = currentPage.getPreviousPage();
        WebPage previousPage = pages.get(previousClass);
        changePage(previousPage);
    }

    // ================================================================================================
    // WebPage relations
    // ================================================================================================

    public void processUrl(@Nullable String url) {
        if (currentPage == null) {
            return;
        }
        currentPage.process(this, url);
    }

    /**
     * A null page leaves currentPage and the listener untouched.
     */
    private void changePage(@Nullable WebPage page) {
        if (page == null) {
            return;
        }
        currentPage = page;
        listener.onPageChanged(currentPage);
    }

    // ================================================================================================
    // UrlProcessor
    // ================================================================================================

    @Override
    public void onProcess(@NonNull BirthdayPage page, @Nullable String url) {
        // A URL matching Android's WEB_URL pattern counts as a real web address, and the page's
        // actions are not applied to it.
        if (handleRealUrl(url)) {
            return;
        }
        if (MRGSStringUtils.isNotEmpty(url)) {
            // Any non-empty URL counts: one containing overAged anywhere reports true, and every
            // other URL reports false.
            boolean overAged = url.contains("overAged");
            listener.onBirthdayChanged(overAged);
        }
    }

    @Override
    public void onProcess(@NonNull EmailPage page, @Nullable String url) {
        if (handleRealUrl(url)) {
            return;
        }
        if (MRGSStringUtils.isNotEmpty(url)) {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            // No parameters are registered with the sanitizer, so without this flag parentEmail
            // would be dropped and never found.
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.parseUrl(url);

            // parentEmail is present, so the entered address goes to the listener; any other URL,
            // such as the rewritten back link, returns to the previous page.
            if (sanitizer.hasParameter("parentEmail")) {
                String email = sanitizer.getValue("parentEmail");
                listener.onHandleEmail(email);
            } else {
                WebPage previousPage = pages.get(page.getPreviousPage());
                Log.d("MRGSCOPPA.Navigation", "show page: birthday");
                changePage(previousPage);
            }
        }
    }

    @Override
    public void onProcess(@NonNull CheckResultPage page, @Nullable String url) {
        if (handleRealUrl(url)) {
            return;
        }
        if (MRGSStringUtils.isNotEmpty(url)) {
            // Checked in this order, so a URL containing both changeEmail and sendEmailAgain only
            // goes back to the email page; a URL matching none of the three is ignored.
            if (url.contains("changeEmail")) {
                changePage(pages.get(EmailPage.class));
            } else if (url.contains("sendEmailAgain")) {
                listener.sendEmailAgain();
            } else if (url.contains("checkConfirm")) {
                listener.onCheckResult();
            }
        }
    }

    @Override
    public void onProcess(@NonNull RestrictPage page, @Nullable String url) {
        if (handleRealUrl(url)) {
            return;
        }
        // Unlike the other handlers there is no empty check: any URL that is not a real web
        // address, even an empty one, restarts at the birthday page.
        changePage(pages.get(BirthdayPage.class));
    }


    private boolean handleRealUrl(String url) {
        return Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Implemented by the owner of the router, which gets page switches and the results pulled from
     * each page's URLs.
     */
    public interface OnRouteListener {
        void onPageChanged(@NonNull WebPage newPage);

        void onBirthdayChanged(boolean overAged);
        void onHandleEmail(@Nullable String email);

        void onCheckResult();
        void sendEmailAgain();
    }
}
