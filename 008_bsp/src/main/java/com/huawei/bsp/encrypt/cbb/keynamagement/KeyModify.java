package com.huawei.bsp.encrypt.cbb.keynamagement;

/**
 * Key replacement plug-in run by {@link KeyReplaceTool}: re-encrypts a service's stored secrets with new keys,
 * backs the old values up first, and restores them on rollback.
 */
public interface KeyModify {
    /**
     * Re-encrypt the values with the current keys.
     *
     * @return true on success
     */
    boolean modify();

    /**
     * Back up what modify changes.
     *
     * @return true on success
     */
    boolean backup();

    /**
     * Restore the backup.
     *
     * @return true on success
     */
    boolean rollback();
}
