/*
 * Stand-in for Huawei's KMC crypto library (com.huawei.kmc, not part of Security and not published): the callback
 * KMC is given for hardware (KMS) key storage. The stand-in keeps keys in software and does not call it.
 */
package com.huawei.kmc.crypt;

/**
 * Hardware key-storage callback.
 */
public interface HardCallBack {
}
