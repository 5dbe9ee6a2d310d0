/*
 * Lists the number bases accepted by the parsing methods, each holding its numeric radix.
 */
package com.huawei.baize.base.string;

public enum RadixType {
    BIN(2),
    
    OCT(8),
    
    DEC(10),
    
    HEX(16);
    
    private final int val;
    
    RadixType(int val) {
        this.val = val;
    }
    
    
    public int getVal() {
        return val;
    }
}
