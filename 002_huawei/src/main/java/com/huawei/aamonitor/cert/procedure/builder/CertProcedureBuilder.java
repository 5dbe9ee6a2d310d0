package com.huawei.aamonitor.cert.procedure.builder;

import com.huawei.aamonitor.cert.mgmt.BaseCertMgmt;
import com.huawei.aamonitor.cert.procedure.CertProcedure;

/**
 * cert procedure builder
 *
 */
public final class CertProcedureBuilder {
    /**
     * current procedure
     **/
    private final CertProcedure procedure;

    /**
     * Construct cert procedure builder.
     */
    public CertProcedureBuilder() {
        this.procedure = new CertProcedure();
    }

    /**
     * build procedure
     *
     * @return cert procedure
     */
    public CertProcedure build() {
        return procedure;
    }

    /**
     * add cert to procedure link
     *
     * @param cert cert
     * @return builder
     */
    public CertProcedureBuilder addLast(BaseCertMgmt cert) {
        // The first cert fills the empty head node instead of adding a second node.
        if (procedure.getCert() == null) {
            procedure.setCert(cert);
            return this;
        }
        CertProcedure copy = procedure;
        // Walks to the current tail on every call, so certs run in the order they were added.
        while (copy.hasNext()) {
            copy = copy.getNext();
        }
        CertProcedure newProcedure = new CertProcedure();
        newProcedure.setCert(cert);
        newProcedure.setPrev(copy);
        copy.setNext(newProcedure);
        return this;
    }
}
