package com.huawei.bsp.as.util;

import java.io.Serializable;

/**
 * Pair
 *
 * @param <T1> first type
 * @param <T2> second type
 */
public class Pair<T1, T2> implements Serializable {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 2598094911126860655L;

    /**
     * first element
     */
    private T1 firstObj;

    /**
     * second element
     */
    private T2 secondObj;

    /**
     * default constructor
     */
    public Pair() {
        firstObj = null;
        secondObj = null;
    }

    /**
     * constructor using the two elements
     *
     * @param first  first element
     * @param second second element
     */
    public Pair(T1 first, T2 second) {
        this.firstObj = first;
        this.secondObj = second;
    }

    /**
     * get the first element
     *
     * @return first
     */
    public T1 first() {
        return firstObj;
    }

    /**
     * set the first element
     *
     * @param first first element
     */
    public void first(T1 first) {
        this.firstObj = first;
    }

    /**
     * get the second element
     *
     * @return second
     */
    public T2 second() {
        return secondObj;
    }

    /**
     * set the second element
     *
     * @param second second element
     */
    public void second(T2 second) {
        this.secondObj = second;
    }

    /**
     * compute the hash code
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        final int pKeyValue = 31;
        int result = 1;
        result = pKeyValue * result + ((firstObj == null) ? 0 : firstObj.hashCode());
        result = pKeyValue * result + ((secondObj == null) ? 0 : secondObj.hashCode());
        return result;
    }

    /**
     * equals
     *
     * @param object another object
     * @return true or false
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        // getClass rather than instanceof, so a subclass instance never equals a plain Pair, and
        // symmetry holds.
        if (getClass() != object.getClass()) {
            return false;
        }

        @SuppressWarnings("rawtypes")
        Pair other = (Pair) object;
        // Two null elements count as equal, matching the null handling in hashCode.
        if (firstObj == null) {
            if (other.firstObj != null) {
                return false;
            }
        } else if (!firstObj.equals(other.firstObj)) {
            return false;
        }
        if (secondObj == null) {
            if (other.secondObj != null) {
                return false;
            }
        } else if (!secondObj.equals(other.secondObj)) {
            return false;
        }
        return true;
    }

    /**
     * to string
     *
     * @return string
     */
    @Override
    public String toString() {
        return "Pair(" + firstObj + ", " + secondObj + ")";
    }
}
