/*
 * Exposes a single JSONObject through Android's Cursor interface as one row whose columns are the
 * object's keys. Column order is the order the key iterator returned at construction. A position
 * field runs from -1 before the row to the count after it, but the value getters ignore position
 * and always read the object by column name. They use the lenient opt lookups, so missing or
 * mismatched values fall back to defaults instead of throwing. Lifecycle, observer and extras
 * calls keep no state.
 */
package com.pelsavik.android;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class JsonObjectCursor implements Cursor {
    private JSONObject json;
    /**
     * Snapshot of the keys taken once in the constructor, so keys added to the object later get no
     * column.
     */
    private ArrayList<String> columnNames;
    /**
     * -1 is the before-first position, as Cursor requires for a fresh cursor.
     */
    private int position = -1;

    public JsonObjectCursor(final JSONObject json) {
        this.json = json;

        columnNames = new ArrayList<String>();
        for (final Iterator<String> fieldsIterator = this.json.keys(); fieldsIterator.hasNext();) {
            columnNames.add(fieldsIterator.next());
        }
    }


    @Override
    public void copyStringToBuffer(int i, CharArrayBuffer charArrayBuffer) {

    }

    @Override
    public int getCount() {
        return json == null ? 0 : 1;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean move(int offset) {
        return this.moveToPosition(position + offset);
    }

    @Override
    public boolean moveToPosition(int position) {
        // Targets out of range are clamped to -1 or getCount() and reported as false. For example,
        // move(5) from -1 asks for 4, which is at least 1, so position becomes 1 and isAfterLast
        // is true.
        this.position = position;

        if (this.position < 0) {
            this.position = -1;
        } else if (this.position >= this.getCount()) {
            this.position = this.getCount();
        } else {
            return true;
        }

        return false;
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        // With only one row, the last row is index 0, the same as the first.
        return moveToPosition(0);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public boolean isFirst() {
        return position == 0;
    }

    @Override
    public boolean isLast() {
        return getCount() > 0 && position == getCount() - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        return position == -1;
    }

    @Override
    public boolean isAfterLast() {
        return position == getCount();
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Returns -1 for an unknown name, which getColumnIndexOrThrow turns into an exception.
        return columnNames.indexOf(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        final int colIdx = getColumnIndex(columnName);
        if (colIdx < 0) throw new IllegalArgumentException();

        return colIdx;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // An index outside 0 to getColumnCount()-1 throws IndexOutOfBoundsException from the list.
        return columnNames.get(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        String[] cols = new String[columnNames.size()];
        cols = columnNames.toArray(cols);

        return cols;
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        final String colName = getColumnName(columnIndex);
        // Only nested objects give bytes, as their JSON text in the platform default charset.
        // Arrays, strings and numbers give null.
        final JSONObject value = json.optJSONObject(colName);

        return value == null ? null : value.toString().getBytes();
    }

    @Nullable
    @Override
    public String getString(int columnIndex) {
        final String colName = getColumnName(columnIndex);
        return json.optString(colName);
    }

    @Override
    public short getShort(int columnIndex) {
        final Integer value = getInt(columnIndex);
        // Narrowing keeps the low 16 bits, so 70000 becomes 4464.
        return value.shortValue();
    }

    @Override
    public int getInt(int columnIndex) {
        final String colName = getColumnName(columnIndex);
        // optInt returns 0 when the value is missing or can't be read as a number, and optLong
        // does the same; optDouble returns NaN in that case.
        return json.optInt(colName);
    }

    @Override
    public float getFloat(int columnIndex) {
        final Double value = getDouble(columnIndex);
        // Narrowing to float can lose precision, and a NaN from an unreadable value stays NaN.
        return value.floatValue();
    }

    @Override
    public long getLong(int columnIndex) {
        final String colName = getColumnName(columnIndex);
        return json.optLong(colName);
    }

    @Override
    public double getDouble(int columnIndex) {
        final String colName = getColumnName(columnIndex);
        return json.optDouble(colName);
    }

    @Override
    public boolean isNull(int columnIndex) {
        final String colName = getColumnName(columnIndex);
        // opt returns null only for an absent key. An explicit JSON null is the JSONObject.NULL
        // sentinel, so it counts as not null here, whereas getType reports it as FIELD_TYPE_NULL.
        return json.opt(colName) == null;
    }

    @Override
    public int getType(int columnIndex) {
        final String colName = getColumnName(columnIndex);
        final Object value = json.opt(colName);

        // Booleans are reported as integers. Nested objects, arrays and any other value type fall
        // through to FIELD_TYPE_BLOB, though getBlob returns bytes only for nested objects.
        return value == null || value == JSONObject.NULL ? Cursor.FIELD_TYPE_NULL :
            value instanceof Integer || value instanceof Long || value instanceof Boolean ? Cursor.FIELD_TYPE_INTEGER :
            value instanceof Float || value instanceof Double ? Cursor.FIELD_TYPE_FLOAT :
            value instanceof String ? Cursor.FIELD_TYPE_STRING : Cursor.FIELD_TYPE_BLOB;
    }

    @Override
    @Deprecated
    public void deactivate() {

    }

    @Override
    @Deprecated
    public boolean requery() {
        return false;
    }

    /**
     * Nothing is held open, so close does nothing and isClosed stays false. The observer,
     * notification and extras methods below likewise store nothing.
     */
    @Override
    public void close() {

    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public void registerContentObserver(ContentObserver contentObserver) {

    }

    @Override
    public void unregisterContentObserver(ContentObserver contentObserver) {

    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void setNotificationUri(ContentResolver contentResolver, Uri uri) {

    }

    @Override
    public Uri getNotificationUri() {
        return null;
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    public void setExtras(Bundle bundle) {

    }

    @Override
    public Bundle getExtras() {
        return null;
    }

    @Override
    public Bundle respond(Bundle bundle) {
        return null;
    }
}
