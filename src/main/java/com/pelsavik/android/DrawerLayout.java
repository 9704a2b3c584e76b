package com.pelsavik.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * The support DrawerLayout, with a switch that keeps the back key from closing an open drawer:
 * the key then goes on to the activity.
 */
public class DrawerLayout extends android.support.v4.widget.DrawerLayout {
    private boolean notCloseOnBack = false;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNotCloseOnBack(boolean notCloseOnBack) {
        this.notCloseOnBack = notCloseOnBack;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (notCloseOnBack && keyCode == KeyEvent.KEYCODE_BACK)
            return false;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (notCloseOnBack && keyCode == KeyEvent.KEYCODE_BACK)
            return false;
        return super.onKeyUp(keyCode, event);
    }
}
