/*
 * Holds four secret character arrays used for key store and trust store access, and avoids sharing
 * them with callers. Each getter returns a fresh copy, or a new empty array when the field is
 * null, and each setter stores a copy of a non-null argument. Callers can therefore wipe the
 * arrays they receive or pass in without touching the stored values.
 */
package com.huawei.aamonitor.server.config.entity;

import java.util.Arrays;

/**
 * keystore 配置
 */
public class KeyStoreConfig {
    /**
     * 口令
     */
    @SuppressWarnings({"AbbreviationAsWordInName", "checkstyle:LocalVariableName"})
    private char[] keyStorePhase;

    /**
     * 口令
     */
    @SuppressWarnings({"AbbreviationAsWordInName", "checkstyle:JavadocVariable"})
    private char[] trustStorePhase;

    /**
     * 口令
     */
    @SuppressWarnings("AbbreviationAsWordInName")
    private char[] pofks;

    /**
     * 口令
     */
    @SuppressWarnings("AbbreviationAsWordInName")
    private char[] pofts;

    /**
     * Because a copy is returned, changes to the result never reach the stored array; an unset
     * field yields an array of length 0.
     */
    public char[] getKeyStorePhase() {
        return keyStorePhase == null ? new char[0] : Arrays.copyOf(keyStorePhase, keyStorePhase.length);
    }

    /**
     * 赋值
     */
    public void setKeyStorePhase(final char[] keyStorePhase) {
        // A null argument stores an empty array, so later reads return length 0 rather than
        // falling back to null.
        this.keyStorePhase = keyStorePhase != null ? Arrays.copyOf(keyStorePhase, keyStorePhase.length) : new char[0];
    }

    public char[] getTrustStorePhase() {
        return trustStorePhase == null ? new char[0] : Arrays.copyOf(trustStorePhase, trustStorePhase.length);
    }

    /**
     * 赋值
     */
    public void setTrustStorePhase(final char[] trustStorePhase) {
        // Unlike setKeyStorePhase, a null argument leaves the current value in place.
        this.trustStorePhase =
                trustStorePhase != null ? Arrays.copyOf(trustStorePhase, trustStorePhase.length) : this.trustStorePhase;
    }

    public char[] getPofks() {
        return pofks == null ? new char[0] : Arrays.copyOf(pofks, pofks.length);
    }

    /**
     * 赋值
     */
    public void setPofks(final char[] pofks) {
        this.pofks = pofks != null ? Arrays.copyOf(pofks, pofks.length) : this.pofts;
    }

    public char[] getPofts() {
        return pofts == null ? new char[0] : Arrays.copyOf(pofts, pofts.length);
    }

    /**
     * 赋值
     */
    public void setPofts(final char[] pofts) {
        this.pofts = pofts != null ? Arrays.copyOf(pofts, pofts.length) : this.pofks;
    }
}
