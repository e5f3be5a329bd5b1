package com.obtelio.vol.ne.touchez.pas.mon.telephone.medsiDev;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
