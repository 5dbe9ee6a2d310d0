package com.huawei.bsp.encrypt.cbb;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import java.io.File;
import java.util.Properties;

/**
 * One KMC configuration: cipher type, key mode, key-store files and the properties KMC is initialised with.
 */
@Getter
@Setter
@Builder
public class KmcAttributes {
    private String cipherType;

    private String keyMode;

    private File masterFile;

    private File standbyFile;

    private String masterFilePath;

    private String standbyFilePath;

    private Properties properties;

    private String keyFileModifiedTime;

    private String standbyKeyFileModifiedTime;
}
