/*
 * Controls the right toolbar button and progress indicator of MainActivity, both looked up once in
 * the constructor. The button is shown only while it has a click listener, and the constructor
 * passes null, so it starts hidden. Visibility changes go through runOnUiThread, so they can be
 * requested from other threads.
 */
package it.sellevan.app.ui;

import android.view.View;
import android.widget.Button;

import it.sellevan.app.MainActivity;
import it.sellevan.app.R;

public class ToolbarManager {
    private MainActivity activity;
    private final Button rightButton;
    private View rightProgress;

    public ToolbarManager(MainActivity activity) {
        this.activity = activity;
        rightButton = (Button)this.activity.findViewById(R.id.right_toolbar_button);
        rightProgress = this.activity.findViewById(R.id.right_toolbar_progress);

        setRightButtonClick(null);
    }

    /**
     * The listener is set at once; the matching visibility, GONE for null and VISIBLE otherwise,
     * is applied on the UI thread.
     */
    public void setRightButtonClick(final View.OnClickListener listener) {
        rightButton.setOnClickListener(listener);
        final ToolbarManager manager = this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener == null) {
                    manager.rightButton.setVisibility(View.GONE);
                } else {
                    manager.rightButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void setRightButtonText(int resId) {
        rightButton.setText(resId);
    }

    public void setRightButtonText(String text) {
        rightButton.setText(text);
    }

    /**
     * showRightProgress passes VISIBLE and hideRightProgress passes GONE, which also frees the
     * indicator's layout space.
     */
    private void setVisibilityRightProgress(final int visibility) {
        final ToolbarManager manager = this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                manager.rightProgress.setVisibility(visibility);
            }
        });
    }

    public void showRightProgress() {
        setVisibilityRightProgress(View.VISIBLE);
    }

    public void hideRightProgress() {
        setVisibilityRightProgress(View.GONE);
    }
}
