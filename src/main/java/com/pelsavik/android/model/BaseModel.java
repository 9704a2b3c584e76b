package com.pelsavik.android.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A table row held as ContentValues. The constructor copies the cursor's current row (the cursor
 * is not moved), reading only the model's own columns, each by its type; columns the cursor lacks
 * are left out. Two models are equal when their keys are.
 */
public abstract class BaseModel {
    protected ContentValues content = new ContentValues();

    protected BaseModel(final Cursor cursor) {
        for (final Column column : getColumns()) {
            final String name = column.getName();
            final int index = cursor.getColumnIndex(name);
            if (index < 0)
                continue;
            if (cursor.isNull(index))
                content.putNull(name);
            else if ("INT".equals(column.getType()))
                content.put(name, cursor.getLong(index));
            else
                content.put(name, cursor.getString(index));
        }
    }

    public abstract String getKey();

    public abstract ArrayList<Column> getColumns();

    public ContentValues getContentValues() {
        return content;
    }

    /**
     * Every value as text (null stays null).
     */
    public HashMap<String, String> getMap() {
        final HashMap<String, String> map = new HashMap<String, String>();
        for (final Map.Entry<String, Object> entry : content.valueSet()) {
            final Object value = entry.getValue();
            map.put(entry.getKey(), value == null ? null : String.valueOf(value));
        }
        return map;
    }

    protected void addContentValue(final String key, final String value) {
        content.put(key, value);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (!(o instanceof BaseModel))
            return false;
        return Objects.equals(getKey(), ((BaseModel) o).getKey());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getKey());
    }
}
