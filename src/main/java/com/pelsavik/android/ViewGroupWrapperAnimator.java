package com.pelsavik.android;

import android.view.ViewGroup;

/**
 * A target for ObjectAnimator: the properties "layoutHeight", "layoutWidth" and "layoutMarginTop"
 * (in pixels) of a view group's layout params. ObjectAnimator finds the setters by name.
 */
public class ViewGroupWrapperAnimator {
    private final ViewGroup view;

    public ViewGroupWrapperAnimator(final ViewGroup view) {
        this.view = view;
    }

    public void setLayoutHeight(final int height) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    public void setLayoutWidth(final int width) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    public void setLayoutMarginTop(final int margin) {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = margin;
        view.setLayoutParams(params);
    }
}
