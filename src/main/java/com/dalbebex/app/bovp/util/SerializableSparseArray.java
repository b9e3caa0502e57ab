package com.dalbebex.app.bovp.util;

import android.util.SparseArray;

import java.io.Serializable;

public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable, Cloneable {

    private static final long serialVersionUID = 5388757581035942403L;

    @SuppressWarnings("unchecked")
    @Override
    public SerializableSparseArray<E> clone() {
        // Narrows SparseArray.clone's return type to this subclass, so callers need no cast.
        return (SerializableSparseArray<E>) super.clone();
    }

}
