/*
 * Read-only holder of server certificate subject fields: country, province, city, company, product
 * and lau. A field that is never assigned returns null from its getter.
 */
package com.huawei.aamonitor.cert.entity;

/**
 * 服务端证书主题信息，未设置的字段使用默认值
 */
public class ServerCerData {
    private String country;

    private String province;

    private String city;

    private String company;

    private String product;

    private String lau;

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

    public String getLau() {
        return lau;
    }
}
