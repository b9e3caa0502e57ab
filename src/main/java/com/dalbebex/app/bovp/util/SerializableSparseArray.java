/*
 * A SparseArray that can go through Java serialization by writing its pairs by hand, and that
 * returns its own type from clone.
 */
package com.dalbebex.app.bovp.util;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable, Cloneable {

    private static final long serialVersionUID = 5388757581035942403L;

    @SuppressWarnings("unchecked")
    @Override
    public SerializableSparseArray<E> clone() {
        return (SerializableSparseArray<E>) super.clone();
    }

    // SparseArray is not Serializable, so its keys and values are written here, pair by pair.
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The count comes first so readObject knows how many pairs follow; two entries are written
        // as 2, key, value, key, value.
        out.writeInt(size());
        for (int i = 0; i < size(); i++) {
            out.writeInt(keyAt(i));
            out.writeObject(valueAt(i));
        }
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // Each pair is put back under its key.
            put(in.readInt(), (E) in.readObject());
        }
    }

}
