package com.huawei.bsp.encrypt.cbb;

import com.huawei.kmc.crypt.HardCallBack;

/**
 * Hardware (KMS) callback handed to KMC. Keys are kept in software here, so it has nothing to do.
 */
public class HardwareCallback implements HardCallBack {
}
