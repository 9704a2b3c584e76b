package com.pelsavik.android.model;

import java.util.ArrayList;

public class ModelList<T extends BaseModel> extends ArrayList<T> {

    public ModelList() {
        super();
    }

    /**
     * The first model whose key equals key, or null.
     */
    public T getByKey(final String key) {
        for (final T model : this) {
            if (key == null ? model.getKey() == null : key.equals(model.getKey()))
                return model;
        }
        return null;
    }
}
