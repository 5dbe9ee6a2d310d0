/*
 * Jackson-bound holder for the certificate endpoint's JSON. It maps ca and signingCert to PEM text
 * and ignores any other properties. A missing property stays null, and CertificateUtil then writes
 * nothing for it.
 */
package com.huawei.bsp.biz.audit.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Certificates {
    @JsonProperty("ca")
    private String ca = null;

    @JsonProperty("signingCert")
    private String signingCert = null;

    public String getCa() {
        return ca;
    }

    public void setCa(String ca) {
        this.ca = ca;
    }

    public String getSigningCert() {
        return signingCert;
    }

    public void setSigningCert(String signingCert) {
        this.signingCert = signingCert;
    }
}
