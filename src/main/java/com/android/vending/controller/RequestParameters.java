/*
 * A raw-typed Map of request parameters backed by a HashMap, with every Map method forwarded to it
 * unchanged; keys and values are untyped, so callers cast what they read.
 */
package com.android.vending.controller;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A Map for use with managing parameters between requests.
 */
@SuppressWarnings("unchecked")
public class RequestParameters implements Map {

    private Map<Object,Object> mParameters;

    public RequestParameters() {
        mParameters = new HashMap<Object,Object>();
    }

    /** Construct a map and load the provided values */
    public RequestParameters(Object... keyValues) {
        this();
        // A null varargs array leaves an empty map instead of throwing.
        if (keyValues == null) {
            return;
        }

        // Arguments alternate key and value; an odd count is rejected before anything is stored,
        // so ("a", 1, "b") throws.
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException(
                    "Incorrect number of key/value parameters, must be matching numbers of key" +
                    " and values.");
        }

        // Example: ("asset", a, "rating", 3) stores two entries; a repeated key keeps the later
        // value, as HashMap.put does.
        for (int keyIndex = 0; keyIndex < keyValues.length; keyIndex += 2) {
            mParameters.put(keyValues[keyIndex], keyValues[keyIndex + 1]);
        }
    }

    public void clear() {
        mParameters.clear();
    }

    public boolean containsKey(Object key) {
        return mParameters.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return mParameters.containsValue(value);
    }

    /**
     * entrySet, keySet and values return the backing HashMap's live views, so changes made through
     * them change these parameters.
     */
    public Set entrySet() {
        return mParameters.entrySet();
    }

    public Object get(Object key) {
        return mParameters.get(key);
    }

    public boolean isEmpty() {
        return mParameters.isEmpty();
    }

    public Set keySet() {
        return mParameters.keySet();
    }

    public Object put(Object key, Object value) {
        return mParameters.put(key, value);
    }

    public void putAll(Map t) {
        mParameters.putAll(t);
    }

    public Object remove(Object key) {
        return mParameters.remove(key);
    }

    public int size() {
        return mParameters.size();
    }

    public Collection values() {
        return mParameters.values();
    }
}
