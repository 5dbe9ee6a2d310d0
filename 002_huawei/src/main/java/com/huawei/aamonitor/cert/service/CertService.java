/*
 * Runs certificate tasks over a CertProcedure chain from the head through getNext. The proc field
 * itself advances during the walk. When a CertException stops a task, proc is left on the failing
 * node, and doClear or doRevert walk back through getPrev from there. They undo that node and
 * every earlier one, but none after it. The replace and cipher tasks back up each cert first and
 * delete the backups only after every node succeeds.
 */
package com.huawei.aamonitor.cert.service;

import com.huawei.aamonitor.cert.mgmt.BaseCertMgmt;
import com.huawei.aamonitor.cert.procedure.CertProcedure;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.util.SystemToolUtil;

/**
 * cert generate/replace service
 *
 */
public class CertService {
    /**
     * nodes cert manage procedure
     **/
    private CertProcedure proc;

    /**
     * Construct cert service
     * @param procedure procedure
     */
    public CertService(CertProcedure procedure) {
        this.proc = procedure;
    }

    /**
     * run generate task
     */
    public void doGenerate() {
        SystemToolUtil.println("====================================");
        try {
            // Skips nodes whose cert is null, such as the head of a builder that never received a
            // cert.
            if (proc.getCert() != null) {
                proc.getCert().generate();
            }
            while (proc.hasNext()) {
                proc = proc.getNext();
                if (proc.getCert() != null) {
                    proc.getCert().generate();
                }
            }
            SystemToolUtil.println("generate cert success");
        } catch (CertException e) {
            // Clears the failing node and the nodes before it; later nodes were never generated.
            doClear();
            SystemToolUtil.println(e.getMessage());
        }
    }

    /**
     * run replace task
     */
    public void doReplace() {
        SystemToolUtil.println("====================================");
        // Keeps the head because proc ends on the tail and the cleanup pass must restart from the
        // first node.
        CertProcedure head = proc;
        try {
            if (proc.getCert() != null) {
                // Backup must come first: for TrustJksMgmt, clear deletes trust.jks and revert
                // copies it back from the backup.
                proc.getCert().backup();
                proc.getCert().clear();
                proc.getCert().replace();
            }
            while (proc.hasNext()) {
                proc = proc.getNext();
                if (proc.getCert() != null) {
                    proc.getCert().backup();
                    proc.getCert().clear();
                    proc.getCert().replace();
                }
            }
            // Removes backups only once every node is replaced, so an earlier failure can still
            // revert all of them.
            if (head.getCert() != null) {
                head.getCert().clearBackup();
            }
            while (head.hasNext()) {
                head = head.getNext();
                head.getCert().clearBackup();
            }
            SystemToolUtil.println("replace cert success");
        } catch (CertException e) {
            SystemToolUtil.println(e.getMessage());
            // Example: in a chain A, B, C where B.replace throws, proc stays on B, so B and then A
            // are reverted and C is untouched. If clearBackup throws instead, proc is already on
            // the tail and every node is reverted.
            doRevert();
        }
    }

    /**
     * change jks/p12 cipher
     */
    public void doReplaceCipher() {
        SystemToolUtil.println("====================================");
        CertProcedure head = proc;
        try {
            if (proc.getCert() != null) {
                proc.getCert().backup();
                proc.getCert().replaceCipher();
            }
            while (proc.hasNext()) {
                proc = proc.getNext();
                if (proc.getCert() != null) {
                    proc.getCert().backup();
                    proc.getCert().replaceCipher();
                }
            }
            if (head.getCert() != null) {
                head.getCert().clearBackup();
            }
            while (head.hasNext()) {
                head = head.getNext();
                head.getCert().clearBackup();
            }
            SystemToolUtil.println("replace cipher success");
        } catch (CertException e) {
            SystemToolUtil.println(e.getMessage());
            doRevert();
        }
    }

    /**
     * do revert
     */
    private void doRevert() {
        SystemToolUtil.println("====================================");
        if (proc.getCert() != null) {
            revertSingle(proc.getCert());
        }
        while (proc.hasPrev()) {
            proc = proc.getPrev();
            if (proc.getCert() != null) {
                revertSingle(proc.getCert());
            }
        }
    }

    /**
     * do single cert revert
     * @param cert cert
     */
    private void revertSingle(BaseCertMgmt cert) {
        // Gives each cert its own try, so a failed revert is printed and the walk still reaches
        // the earlier nodes.
        try {
            cert.revert();
            cert.clearBackup();
        } catch (CertException e) {
            SystemToolUtil.println(e.getMessage());
        }
    }

    /**
     * do clear when generate error
     */
    private void doClear() {
        // One try wraps the whole backward walk, so the first clear that throws ends cleanup and
        // the earlier nodes keep their files.
        try {
            if (proc.getCert() != null) {
                proc.getCert().clear();
            }
            while (proc.hasPrev()) {
                proc = proc.getPrev();
                if (proc.getCert() != null) {
                    proc.getCert().clear();
                }
            }
        } catch (CertException e) {
            SystemToolUtil.println(e.getMessage());
        }
    }
}
