package com.symbol.paymentmgr;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Generated from the manifest's permission declaration; change it there, not here.
     */
    public static final class permission {
        public static final String PAYMENTMGR="com.symbol.permission.PAYMENTMGR";
    }
}
