/*
 * Wires the activity's drawer layout to two buttons and shifts the main content frame alongside
 * whichever drawer is sliding, so the frame moves with the drawer instead of being covered. The
 * constructor looks up the views, installs a drawer listener and click handlers, and starts with
 * the right drawer locked closed and its button hidden. Show, hide, enable and disable methods
 * work through drawer lock modes and button visibility. saveInstanceState and restoreState carry
 * the frame position and the open drawers across recreation through a Bundle.
 */
package it.sellevan.app.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.pelsavik.android.DrawerLayout;

import it.sellevan.app.MainActivity;
import it.sellevan.app.R;

public class DrawerLayoutManager
{
    private MainActivity activity;

    private DrawerLayout drawerLayout;

    private View mainFrame;

    private View leftDrawerButton;

    private View rightDrawerButton;

    /**
     * Gravity of the drawer last seen sliding or opened, or 0 when none is; lets onDrawerSlide set
     * the shadow drawable only when the sliding side changes, not on every slide event.
     */
    private int currentDrawer = 0;

    public DrawerLayoutManager(final MainActivity activity)
    {
        this.activity = activity;

        mainFrame = this.activity.findViewById(R.id.main_frame);

        drawerLayout = (DrawerLayout) this.activity.findViewById(R.id.drawer_layout);
        drawerLayout.setNotCloseOnBack(true);
        // An alpha of zero makes the scrim fully transparent, so content beside an open drawer is
        // not dimmed.
        drawerLayout.setScrimColor(0x00000000);
        final DrawerLayoutManager manager = this;
        drawerLayout.setDrawerListener(new android.support.v4.widget.DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                if (drawerView.getId() == R.id.left_drawer)
                {
                    if (manager.currentDrawer != Gravity.LEFT)
                    {
                        manager.drawerLayout.setDrawerShadow(R.drawable.left_drawer_dropshadow, Gravity.LEFT);
                        manager.currentDrawer = Gravity.LEFT;
                    }
                    // getDimension returns pixels; a width of 280 at slideOffset 0.5 shifts the
                    // frame 140 pixels right, keeping it against the drawer's edge.
                    float drawerWidth = manager.activity.getResources().getDimension(R.dimen.left_drawer_width);
                    float tx = drawerWidth * slideOffset;
                    manager.mainFrame.setTranslationX(tx);
                }
                else if (drawerView.getId() == R.id.right_drawer)
                {
                    if (manager.currentDrawer != Gravity.RIGHT)
                    {
                        manager.drawerLayout.setDrawerShadow(R.drawable.right_drawer_dropshadow, Gravity.RIGHT);
                        manager.currentDrawer = Gravity.RIGHT;
                    }
                    float drawerWidth = manager.activity.getResources().getDimension(R.dimen.right_drawer_width);
                    // Negated so the frame moves left with the right drawer: a width of 280 at 0.5
                    // gives -140.
                    float tx = - drawerWidth * slideOffset;
                    manager.mainFrame.setTranslationX(tx);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                // The cast expects the drawer view's params to come from the support DrawerLayout;
                // their gravity tells which side opened.
                android.support.v4.widget.DrawerLayout.LayoutParams lp = (android.support.v4.widget.DrawerLayout.LayoutParams) drawerView.getLayoutParams();
                if (lp != null)
                {
                    manager.currentDrawer = lp.gravity;
                }
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                // Reset so the next slide on either side installs that side's shadow again.
                manager.currentDrawer = 0;
            }

            @Override
            public void onDrawerStateChanged(int newState) { }
        });

        leftDrawerButton = this.activity.findViewById(R.id.left_drawer_button);
        leftDrawerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                manager.onLeftDrawerButtonClick(v);
            }
        });
        rightDrawerButton = this.activity.findViewById(R.id.right_drawer_button);
        rightDrawerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                manager.onRightDrawerButtonClick(v);
            }
        });
        // The right drawer starts locked closed with its button hidden until enableRightDrawer is
        // called.
        disableRightDrawer();
    }

    private void onLeftDrawerButtonClick(View drawerButton)
    {
        showLeftDrawer();
    }

    private void onRightDrawerButtonClick(View drawerButton)
    {
        showRightDrawer();
    }

    public void showLeftDrawer()
    {
        // A left drawer locked closed is not opened; otherwise the right drawer is closed first so
        // this call does not leave both open.
        if (drawerLayout.getDrawerLockMode(Gravity.LEFT) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        {
            hideRightDrawer();
            final DrawerLayoutManager manager = this;
            // runOnUiThread lets callers on other threads open the drawer; on the UI thread the
            // runnable runs at once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    manager.drawerLayout.openDrawer(Gravity.LEFT);
                }
            });
        }
    }

    public void showRightDrawer()
    {
        // Unlike showLeftDrawer, the left drawer is closed even when the right one is locked and
        // stays shut.
        hideLeftDrawer();
        if (drawerLayout.getDrawerLockMode(Gravity.RIGHT) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        {
            final DrawerLayoutManager manager = this;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    manager.drawerLayout.openDrawer(Gravity.RIGHT);
                }
            });
        }
    }

    /**
     * The lock mode keeps the drawer from opening; INVISIBLE hides the button but keeps its space
     * in the layout.
     */
    public void disableRightDrawer()
    {
        rightDrawerButton.setVisibility(View.INVISIBLE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
    }

    public void enableRightDrawer()
    {
        rightDrawerButton.setVisibility(View.VISIBLE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
    }

    public void disableLeftDrawer()
    {
        leftDrawerButton.setVisibility(View.INVISIBLE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
    }

    public void enableLeftDrawer()
    {
        leftDrawerButton.setVisibility(View.VISIBLE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
    }

    /**
     * savedState must be non-null; each key is checked, so both a bundle written by
     * saveInstanceState and one without these keys are accepted. Each shadow is set before
     * opening, matching what onDrawerSlide would choose for that side.
     */
    public void restoreState(Bundle savedState)
    {
        if (savedState.containsKey("mainFrame_x"))
            mainFrame.setX(savedState.getFloat("mainFrame_x"));

        if (savedState.containsKey("isLeftDrawerOpen") && savedState.getBoolean("isLeftDrawerOpen"))
        {
            drawerLayout.setDrawerShadow(R.drawable.left_drawer_dropshadow, Gravity.LEFT);
            drawerLayout.openDrawer(Gravity.LEFT);
        }
        if (savedState.containsKey("isRightDrawerOpen") && savedState.getBoolean("isRightDrawerOpen"))
        {
            drawerLayout.setDrawerShadow(R.drawable.right_drawer_dropshadow, Gravity.RIGHT);
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    public void saveInstanceState(Bundle outState)
    {
        // Stores the frame's absolute x, which restoreState applies with setX rather than as a
        // translation.
        outState.putFloat("mainFrame_x", mainFrame.getX());
        outState.putBoolean("isLeftDrawerOpen", drawerLayout.isDrawerOpen(Gravity.LEFT));
        outState.putBoolean("isRightDrawerOpen", drawerLayout.isDrawerOpen(Gravity.RIGHT));
    }

    public void hideLeftDrawer()
    {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT))
            drawerLayout.closeDrawer(Gravity.LEFT);
    }

    public void hideRightDrawer()
    {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
            drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    /**
     * Reports only the button's visibility, which enableRightDrawer and disableRightDrawer keep in
     * step with the lock mode; it says nothing about whether the drawer is open.
     */
    public boolean isRightDrawerVisible()
    {
        return (rightDrawerButton.getVisibility() == View.VISIBLE);
    }

    public boolean isLeftDrawerOpen()
    {
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    public boolean isRightDrawerOpen()
    {
        return drawerLayout.isDrawerOpen(Gravity.RIGHT);
    }
}
