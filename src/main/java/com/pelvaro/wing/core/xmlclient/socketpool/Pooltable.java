/*
 * Keeps a Vector of values under each key, letting one key hold several pooled entries. put
 * appends to the key's Vector, get peeks at its first element and remove takes that element off,
 * so entries leave in insertion order; elements and contains look through every Vector. Inherited
 * methods such as size still see the raw key-to-Vector mapping and count keys, not values.
 */
package com.pelvaro.wing.core.xmlclient.socketpool;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class Pooltable extends Hashtable {
    public Pooltable() {
            super();
    }

    public Pooltable(int initialCapacity) {
            super(initialCapacity);
    }

    public Pooltable(int nominalCapacity, float loadFactor) {
            super(nominalCapacity, loadFactor);
    }

    /**
     * Searches the values stored inside each Vector rather than comparing against the Vectors
     * themselves.
     */
    public synchronized boolean contains(Object value) {
        if (value == null) {
                throw new NullPointerException();
        }

        boolean found = false;
        Enumeration outer = super.elements();
        while (outer.hasMoreElements() && !found) {
            Vector v = (Vector) outer.nextElement();
            Enumeration inner = v.elements();
            while (inner.hasMoreElements() && !found) {
                if (inner.nextElement().equals(value)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public synchronized Enumeration elements() {
        Enumeration outer = super.elements();
        
        /* Flatten the hashtable here...
         */
        Vector v = new Vector();
        while (outer.hasMoreElements()) {
            Vector ov = (Vector) outer.nextElement();
            Enumeration inner = ov.elements();
            while (inner.hasMoreElements()) {
                v.addElement(inner.nextElement());
            }
        }
        return v.elements();
    }

    public synchronized Object get(Object key) {
        /* Returns the first value for the key without removing it.
         */
        Object rv = null;
        Vector v = (Vector) super.get(key);
        if (v != null && v.size() > 0) {
                rv = v.firstElement();
        }
        return rv;
    }

    /**
     * Never replaces an existing value and always returns null, unlike Hashtable.put; put(k,a)
     * then put(k,b) leaves [a, b] under k.
     */
    public synchronized Object put(Object key, Object value) {
        if (key == null || value == null) {
            throw new NullPointerException();
        }

        Vector v = (Vector) super.get(key);
        if (v == null) {
            v = new Vector();
            super.put(key, v);
        }
        v.addElement(value);
        return null;
    }

    /**
     * Removes and returns the oldest value: with [a, b] under k it returns a and leaves [b]. An
     * emptied Vector stays in the table, and a missing or empty key yields null.
     */
    public synchronized Object remove(Object key) {
        if (key == null) {
            throw new NullPointerException();
        }

        Object rv = null;
        Vector v = (Vector) super.get(key);
        if (v != null && v.size() > 0) {
            rv = v.elementAt(0);
            v.removeElementAt(0);
        }
        return rv;
    }
}
