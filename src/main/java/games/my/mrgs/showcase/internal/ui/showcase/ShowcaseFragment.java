/*
 * Shows the showcase carousel as a view driven by a presenter, which is injected through
 * setPresenter. Lifecycle callbacks, close and back actions, and retry and mode toggles are
 * forwarded to that presenter. Once the view exists, onViewCreated finds the list and scroll bar,
 * applies the header config, installs a placeholder adapter in list mode and asks the presenter to
 * load content. The presenter later swaps the adapter through showContent, or reports failure or
 * no ads, which opens a non-cancelable dialog. Grid and list modes differ in layout manager,
 * decorations, padding and scroll bar, and all four are rebuilt on each toggle.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.internal.config.ShowcaseConfig;
import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.data.PlaceholderAdapter;
import games.my.mrgs.showcase.internal.ui.view.BoundsOffsetDecoration;
import games.my.mrgs.showcase.internal.ui.view.HorizontalSpacingDecoration;
import games.my.mrgs.showcase.internal.ui.view.MRGSGridLayoutManager;
import games.my.mrgs.showcase.internal.ui.view.MRGSLinearLayoutManager;
import games.my.mrgs.showcase.internal.ui.view.MRGSScrollBarView;
import games.my.mrgs.showcase.internal.ui.view.SimpleSpacingDecoration;
import games.my.mrgs.showcase.internal.utils.UiUtils;
import games.my.mrgs.utils.MRGSStringUtils;

public class ShowcaseFragment extends Fragment implements Contract.View {

    public static final String TAG = "ShowcaseFragment";

    private RecyclerView recyclerView;
    private MRGSScrollBarView scrollBarView;
    private Contract.Presenter presenter;

    /**
     * Holds the requested mode; the grid takes effect only when the display is not taller than
     * wide, see getLayoutManager.
     */
    private boolean useGridMode = false;

    /**
     * Uses a horizontal linear layout unless grid mode is on and the display is at least as wide
     * as tall, in which case it uses a three-column vertical grid. For example, grid mode on
     * 1080x1920 still gives the linear layout, while on 1920x1080 it gives the grid.
     */
    private RecyclerView.LayoutManager getLayoutManager() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        if (!useGridMode || display.getWidth() < display.getHeight()) {
            return new MRGSLinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        }
        return new MRGSGridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);
    }

    public static ShowcaseFragment newInstance() {
        return new ShowcaseFragment();
    }

    /**
     * Applies a mode in full and needs getView, recyclerView and scrollBarView, so it may run only
     * after onViewCreated has found them. Old decorations are cleared before the new ones are
     * added, so the two modes never stack.
     */
    private void setUseGridMode(boolean useGridMode) {
        this.useGridMode = useGridMode;

        if (presenter != null) {
            presenter.enableGridMode(useGridMode);
        }

        ImageView toggleButton = getView().findViewById(R.id.toggle_mode_button);
        if (toggleButton != null) {
            if (useGridMode) {
                toggleButton.setImageResource(R.drawable.mrgs_ic_grid_view);
            } else {
                toggleButton.setImageResource(R.drawable.mrgs_ic_list_view);
            }
        }

        // Removing from the last index down keeps the remaining indices valid while deleting.
        for (int i = recyclerView.getItemDecorationCount() - 1; i >= 0; i--) {
            recyclerView.removeItemDecorationAt(i);
        }

        int spacing = getResources().getDimensionPixelSize(R.dimen.mrgs_showcase_carousel_spacing);
        int boundsOffset = getResources().getDimensionPixelSize(R.dimen.mrgs_showcase_bounds_offset_min);

        if (useGridMode) {
            scrollBarView.setVisibility(View.GONE);
            scrollBarView.detachFromPager();
            // Grid items get half the carousel spacing, so 16 px becomes 8, and the sides take the
            // bounds offset as padding; the scroll bar is hidden and detached.
            recyclerView.addItemDecoration(new SimpleSpacingDecoration(spacing / 2));
            recyclerView.setPadding(boundsOffset, 0, boundsOffset, 0);
        } else {
            scrollBarView.setVisibility(View.VISIBLE);
            scrollBarView.attachToRecyclerView(recyclerView);
            // List mode uses spacing and bounds-offset decorations with zero padding instead, and
            // shows the attached scroll bar.
            recyclerView.addItemDecoration(new HorizontalSpacingDecoration(spacing));
            recyclerView.addItemDecoration(new BoundsOffsetDecoration(boundsOffset));
            recyclerView.setPadding(0, 0, 0, 0);
        }

        recyclerView.setLayoutManager(getLayoutManager());
        // A new view pool drops item views cached under the previous layout manager.
        recyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool());

        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // Rebinding every item lets existing rows lay out again under the new mode.
            adapter.notifyDataSetChanged();
        }
    }

    private void setupIndicatorView() {
        // Phones keep the layout's own margin and scroll bar state; only tablets change them.
        if (!getResources().getBoolean(R.bool.mrgs_isTablet)) {
            return;
        }

        // The cast expects the parent to give the list margin layout params; any other kind throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        params.bottomMargin = 0;
        recyclerView.setLayoutParams(params);
        recyclerView.requestLayout();
        scrollBarView.setVisibility(View.VISIBLE);
    }

    private void setupOnBackPressed() {
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Disabling itself before calling onBackPressed keeps the dispatcher from routing
                // that call back here. The activity's default back handling then runs once, after
                // the presenter is closed.
                setEnabled(false);
                if (presenter != null) {
                    presenter.onClose();
                }
                requireActivity().onBackPressed();
            }
        };
        // Registered against the view lifecycle, so the callback is removed when this view is
        // destroyed.
        requireActivity()
                .getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), onBackPressedCallback);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(getLayoutManager());
        recyclerView.setHasFixedSize(true);
        // No item animator, so adapter changes such as the mode switch's full refresh apply
        // without animation.
        recyclerView.setItemAnimator(null);

        // The snap helper gets the presenter as it stands now, so setPresenter must run before the
        // view is created for it to get a non-null one.
        ShowcaseSnapHelper helper = new ShowcaseSnapHelper(presenter);
        helper.attachToRecyclerView(recyclerView);

        // The placeholder adapter fills the list until showContent installs the real one.
        PlaceholderAdapter adapter = new PlaceholderAdapter();
        recyclerView.setAdapter(adapter);
        // Starts in list mode, applying its decorations, padding and scroll bar.
        setUseGridMode(false);
    }

    private void setupShowcaseConfig(View view) {
        if (presenter == null) {
            return;
        }

        ShowcaseConfig config = presenter.getShowCaseConfig();
        if (config == null) {
            return;
        }

        View logoGroup = view.findViewById(R.id.logo_group);
        // A hidden header skips the custom logo setup.
        if (config.shouldHideHeader()) {
            UiUtils.hideIf(true, logoGroup);
            return;
        }

        setupShowcaseHeader(logoGroup, config);
    }

    private void setupShowcaseHeader(View vLogoGroup, @NonNull ShowcaseConfig config) {
        // With no custom image URL, the default title and logo stay visible.
        if (MRGSStringUtils.isEmpty(config.getImgUrl())) {
            return;
        }
        // Both defaults are hidden before the bitmap is checked, so if the presenter returns no
        // bitmap the header shows no logo at all.
        vLogoGroup.findViewById(R.id.logo_text_title).setVisibility(View.GONE);
        vLogoGroup.findViewById(R.id.logo_image_default).setVisibility(View.GONE);

        Bitmap logo = presenter.getTitleBitmap();
        if (logo == null) {
            return;
        }

        ImageView vCustomLogo = vLogoGroup.findViewById(R.id.logo_image_custom);
        vCustomLogo.setVisibility(View.VISIBLE);
        vCustomLogo.setImageBitmap(logo);
    }

    private void toggleMode() {
        setUseGridMode(!useGridMode);
    }

    @Override
    public void dismiss() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept when the activity is recreated, together with its presenter field
        // and mode flag.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mrgs_fragment_showcase, container, false);
    }

    @Override
    public void onDestroyView() {
        Activity activity = getActivity();
        // Read before super runs. The presenter is always detached, but it is closed only when the
        // activity is finishing, not when just the view is rebuilt.
        boolean finishing = activity != null && activity.isFinishing();
        if (presenter != null) {
            presenter.onDetach();
        }
        if (presenter != null && finishing) {
            presenter.onClose();
        }

        super.onDestroyView();
    }

    @Override
    public void onLoadFailedAds() {
        // The dialog is not cancelable, so the user must either retry, which reloads content and
        // dismisses it, or cancel, which closes the presenter.
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle(R.string.mrgs_showcase_collections_error_title);
        builder.setMessage(R.string.mrgs_showcase_collections_error_desc);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.mrgs_showcase_collections_error_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (presenter != null) {
                    presenter.loadContent();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.mrgs_showcase_collections_error_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (presenter != null) {
                    presenter.onClose();
                }
            }
        });

        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        if (window != null) {
            // The dialog window never takes input focus and gets the same full-screen mode as the
            // activity.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            UiUtils.applyFullScreenMode(window);
        }

        dialog.show();
    }

    @Override
    public void onNoAds() {
        // Not cancelable either; its single OK button closes the presenter.
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(),
                R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle(R.string.mrgs_showcase_collections_empty_title);
        builder.setMessage(R.string.mrgs_showcase_collections_empty_desc);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (presenter != null) {
                    presenter.onClose();
                }
            }
        });

        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            UiUtils.applyFullScreenMode(window);
        }

        dialog.show();
    }

    @Override
    public void onResume() {
        // The presenter hears of resume before super runs, of start only after super, and of stop
        // before super.
        if (presenter != null) {
            presenter.onResume();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (presenter != null) {
            presenter.onStart();
        }
    }

    @Override
    public void onStop() {
        if (presenter != null) {
            presenter.onStop();
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recycler_view);
        scrollBarView = view.findViewById(R.id.scroll_bar);

        // Closing goes only through the presenter, so with no presenter set the button does
        // nothing.
        View closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.onClose();
                }
            }
        });

        View toggleButton = view.findViewById(R.id.toggle_mode_button);
        // The toggle button can be missing from the layout, and then mode switching is not
        // offered.
        if (toggleButton != null) {
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMode();
                }
            });
        }

        // The order matters: the list setup applies list mode and needs both views found above,
        // and content is loaded only after every piece is in place.
        setupShowcaseConfig(view);
        setupRecyclerView();
        setupIndicatorView();

        setupOnBackPressed();

        if (presenter != null) {
            presenter.loadContent();
        }
    }

    @Override
    public void setPresenter(Contract.Presenter presenter) {
        // Every callback checks this for null, because it stays null until setPresenter is called.
        this.presenter = presenter;
    }

    @Override
    public void showContent(RecyclerView.Adapter<?> adapter) {
        // The real adapter replaces the placeholder, and reattach binds the scroll bar to the new
        // content.
        recyclerView.setAdapter(adapter);
        scrollBarView.reattach();
    }

}
