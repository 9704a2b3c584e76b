/*
 * Base class for the pages of the left drawer. It tracks when a page becomes visible and, at each
 * show, rewrites the action bar views that all pages share in the host activity. Subclasses supply
 * the layout, the title and the back-button choice, and may override the hooks for the generic
 * action button. onStart, onStop and onHiddenChanged drive onShow and onHide, which set isShown
 * and then notify the registered listeners. The horizontal offset given to setTranslationX is
 * applied only when the view is inflated, so it must be set before onCreateView runs.
 */
package it.sellevan.app;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public abstract class LeftDrawerMenuFragment extends Fragment {

    public static interface ShownListener {
        void wasFragmentShow(LeftDrawerMenuFragment fragment);
    }

    public static interface HiddenListener {
        void wasFragmentHide(LeftDrawerMenuFragment fragment);
    }

    /**
     * True between onStart and onStop. While false, hide and show changes are not dispatched;
     * onStart decides whether the page counts as shown.
     */
    private boolean isStarted = false;
    /**
     * Set true by onShow and false by onHide. onStart and onStop read it to avoid a second show,
     * or a hide with no show before it.
     */
    private boolean isShown = false;
    private float initialTranslationX;

    private ArrayList<ShownListener> shownListener = new ArrayList<ShownListener>();
    private ArrayList<HiddenListener> hiddenListener = new ArrayList<HiddenListener>();

    /**
     * Stores the offset only. It reaches the view at the next onCreateView, not a view that
     * already exists.
     */
    public void setTranslationX(float initialTranslationX) {
        this.initialTranslationX = initialTranslationX;
    }

    protected LeftDrawerMenuFragment() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        isShown = hidden;
        // While the fragment is started, visibility changes become onShow or onHide calls, which
        // then set isShown to match.
        if (isStarted) {
            if (!hidden) {
                onShow();
            } else {
                onHide();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        // The view starts shifted by the stored offset; with no call to setTranslationX the offset
        // is 0.
        view.setTranslationX(initialTranslationX);
        return view;
    }

    protected abstract int getLayout();

    /**
     * Start counts as a show unless the page is already marked shown or is hidden, and stop ends
     * it with a hide.
     */
    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        if (!isShown && !isHidden()) {
            onShow();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
        // A page that never fired onShow gets no onHide when it stops.
        if (isShown) {
            onHide();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Duplicates are rejected by equals, so adding a listener twice still gives one callback per
     * show.
     */
    public void addShownListener(ShownListener listener) {
        if (!shownListener.contains(listener)) {
            shownListener.add(listener);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeShownListener(ShownListener listener) {
        if (shownListener.contains(listener)) {
            shownListener.remove(listener);
        }
    }

    public void addHiddenListener(HiddenListener listener) {
        if (!hiddenListener.contains(listener)) {
            hiddenListener.add(listener);
        }
    }

    public void removeHiddenListener(HiddenListener listener) {
        if (hiddenListener.contains(listener)) {
            hiddenListener.remove(listener);
        }
    }

    protected void onShow() {
        isShown = true;

        // The action bar is rewritten before any listener runs, so listeners already see this
        // page's bar.
        handleActionBarInfo();

        // Listeners run in the order they were added. A listener must not add or remove listeners
        // during the callback, because the for-each loop walks the live list.
        for (ShownListener listener : shownListener) {
            listener.wasFragmentShow(this);
        }
    }

    protected void onHide() {
        isShown = false;

        for (HiddenListener listener : hiddenListener) {
            listener.wasFragmentHide(this);
        }
    }

    /**
     * All three views are looked up in the host activity, not in this fragment's view, so the
     * activity layout must contain them. Each show replaces the button's click listener, so a
     * click always reaches the page shown most recently.
     */
    protected void handleActionBarInfo() {
        // BackButton handle
        View actionBarBackButton = getActivity().findViewById(R.id.left_drawer_actionbar_back_button);
        if (showBackButton()) {
            actionBarBackButton.setVisibility(View.VISIBLE);
        } else {
            actionBarBackButton.setVisibility(View.GONE);
        }

        // GenericActionButton handle
        TextView actionBarGenericActionButton = (TextView) getActivity().findViewById(R.id.left_drawer_actionbar_generic_action_button);
        // The text is set even when the button will be hidden. The default is the empty string.
        actionBarGenericActionButton.setText(getGenericActionButtonText());
        final LeftDrawerMenuFragment fragment = this;
        actionBarGenericActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.onGenericActionButtonClick();
            }
        });

        if (showGenericActionButton()) {
            actionBarGenericActionButton.setVisibility(View.VISIBLE);
        } else {
            actionBarGenericActionButton.setVisibility(View.GONE);
        }

        // Title handle
        TextView actionBarTitle = (TextView) getActivity().findViewById(R.id.left_drawer_actionbar_title);
        // The current title is passed to the subclass, so a page can keep or derive from the
        // previous page's title. For example, returning lastText leaves the title as it was.
        String currActionBarTitle = actionBarTitle.getText().toString();
        actionBarTitle.setText(getActionBarText(currActionBarTitle));
        // A null or empty result from getActionBarText hides the title view; any other text shows
        // it.
        if (actionBarTitle.getText() == null || actionBarTitle.getText().equals("")) {
            actionBarTitle.setVisibility(View.GONE);
        } else {
            actionBarTitle.setVisibility(View.VISIBLE);
        }
    }

    protected abstract boolean showBackButton();

    /**
     * By default the generic button is hidden and has empty text.
     */
    protected boolean showGenericActionButton() {
        return false;
    }

    protected String getGenericActionButtonText() {
        return "";
    }

    protected abstract String getActionBarText(String lastText);

    /**
     * The default click does nothing, so a subclass that shows the button should override this.
     */
    protected void onGenericActionButtonClick() {

    }

    /**
     * Returns null while the fragment is detached. Otherwise the cast requires the host to be a
     * MainActivity.
     */
    public MainActivity getMainActivity() {
        Activity activity;
        if (getActivity() != null) {
            activity = getActivity();
        } else {
            activity = null;
        }
        return (MainActivity) activity;
    }
}
