/*
 * Supplies a grid with one square cell per ThumbableItem: the item's thumbnail bitmap is the cell
 * background, and a translucent caption along the bottom shows the file name from its path. Cells
 * are built in code rather than inflated, and a recycled cell is rebound by finding its caption
 * through its id. Data changes never refresh the grid on their own, so callers must call
 * notifyDataSetChanged themselves.
 */
package com.pelsavik.android.gridview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavik.android.ThumbableItem;

import it.sellevan.app.R;

import java.io.File;

public class ImageAdapter extends ArrayAdapter<ThumbableItem> {

    public ImageAdapter(Context c) {
        super(c, 0);
        setNotifyOnChange(false);
    }

    /**
     * Ignores the argument and keeps auto-notify off, so add, remove and similar calls never
     * refresh the grid by themselves.
     */
    @Override
    public void setNotifyOnChange(boolean notifyOnChange) {
        super.setNotifyOnChange(false);
    }

    /**
     * ArrayAdapter turns auto-notify back on inside its notifyDataSetChanged, so it is switched
     * off again right after.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        setNotifyOnChange(false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        RelativeLayout cellLayout;
        TextView textView;
        if (null == convertView) {

            cellLayout = new RelativeLayout(getContext());

            // The cell is a fixed 119 by 119 pixels, given as AbsListView params because the grid
            // is the cell's parent.
            cellLayout.setLayoutParams(new AbsListView.LayoutParams(119, 119));

            // Text View
            textView = new TextView(getContext());
            textView.setId(R.id.image_adapter_item_view_label);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setLayoutParams(layoutParams);
            textView.setTextColor(Color.parseColor("#FFFFFF"));
            textView.setBackgroundColor(0x66000000);
            textView.setPadding(3, 3, 3, 3);

            cellLayout.addView(textView);

            view = cellLayout;
        } else {
            view = convertView;
            cellLayout = (RelativeLayout) view;
            // A recycled cell was built by the branch above, so it is a RelativeLayout that holds
            // the caption under this id.
            textView = (TextView) cellLayout.findViewById(R.id.image_adapter_item_view_label);
        }

        ThumbableItem item = getItem(position);
        cellLayout.setBackground(new BitmapDrawable(getContext().getResources(), item.getThumb()));
        // Only the last path segment is shown: "/sdcard/DCIM/a.jpg" gives "a.jpg".
        textView.setText(new File(item.getFilePath()).getName());

        return view;
    }
}
