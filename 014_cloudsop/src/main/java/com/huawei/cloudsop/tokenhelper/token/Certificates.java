/*
 * Plain holder for a CA certificate and a signing certificate as text; both start null and are
 * filled by setters or by JSON unmarshalling.
 */
package com.huawei.cloudsop.tokenhelper.token;

@Deprecated
public class Certificates {

    private String ca = null;

    private String signingCert = null;

    public String getCa() {
        return this.ca;
    }

    public String getSigningCert() {
        return this.signingCert;
    }

    public void setCa(final String ca) {
        this.ca = ca;
    }

    public void setSigningCert(final String signingCert) {
        this.signingCert = signingCert;
    }
}
