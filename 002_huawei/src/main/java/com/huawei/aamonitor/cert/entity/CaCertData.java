/*
 * Read-only holder of the subject fields for a CA certificate: country, province, city, company,
 * product and certificate name. A field that is never assigned reads as null through its getter.
 */
package com.huawei.aamonitor.cert.entity;

/**
 * CA证书主题信息，未设置的字段使用默认值
 */
public class CaCertData {
    private String country;

    private String province;

    private String city;

    private String company;

    private String product;

    private String certName;

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCompany() {
        return company;
    }

    public String getProduct() {
        return product;
    }

    public String getCertName() {
        return certName;
    }
}
