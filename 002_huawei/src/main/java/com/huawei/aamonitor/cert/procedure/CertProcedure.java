package com.huawei.aamonitor.cert.procedure;

import com.huawei.aamonitor.cert.mgmt.BaseCertMgmt;

/**
 * generate/replace procedure linked list
 *
 */
public class CertProcedure {
    /**
     * current cert management
     **/
    private BaseCertMgmt cert;
    /**
     * previous procedure
     **/
    private CertProcedure prev;
    /**
     * next procedure
     **/
    private CertProcedure next;

    /**
     * Determine whether there is the next process
     *
     * @return Return true next node is not null, false otherwise
     */
    public boolean hasNext() {
        // The head node's cert may be null until the first addLast, so callers check getCert
        // before using it.
        return next != null;
    }

    /**
     * Determine whether there is the previous process
     *
     * @return Return true previous node is not null, false otherwise
     */
    public boolean hasPrev() {
        return prev != null;
    }

    /**
     * Get current cert management.
     * @return The cert management object.
     */
    public BaseCertMgmt getCert() {
        return cert;
    }

    /**
     * Get previous procedure.
     * @return previous procedure
     */
    public CertProcedure getPrev() {
        return prev;
    }

    /**
     * Get next procedure.
     * @return next procedure
     */
    public CertProcedure getNext() {
        return next;
    }

    /**
     * Set current cert.
     * @param cert cert
     */
    public void setCert(BaseCertMgmt cert) {
        this.cert = cert;
    }

    /**
     * Set previous procedure.
     * @param prev previous procedure
     */
    public void setPrev(CertProcedure prev) {
        // Setters link one side only; callers must set both prev and next, as
        // CertProcedureBuilder.addLast does.
        this.prev = prev;
    }

    /**
     * Set next procedure.
     * @param next next procedure
     */
    public void setNext(CertProcedure next) {
        this.next = next;
    }
}
