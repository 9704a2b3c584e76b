package com.pelsavik.android.model;

/**
 * A table column: its name and its SQL type ("INT" or "TEXT"). toString gives the name, so a
 * Column can stand in SQL text where its name is meant.
 */
public class Column {
    private final String name;
    private final String type;

    public Column(final String name, final String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
