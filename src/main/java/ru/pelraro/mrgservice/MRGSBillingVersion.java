/*
 * Build and version strings that MRGSBillingModule joins as version:build.
 */
package ru.pelraro.mrgservice;

public class MRGSBillingVersion {
    public static final String FRAMEWORK_BUILD = "11323";
    public static final String FRAMEWORK_VERSION = "4.9.0";

    public static final String PROTOCOL_VERSION = "5.0";

}
