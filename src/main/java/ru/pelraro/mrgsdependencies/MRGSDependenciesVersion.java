package ru.pelraro.mrgsdependencies;

/**
 * This class describes version
 */
public class MRGSDependenciesVersion {
    /**
     * SDK version
     */
    public final static String FRAMEWORK_VERSION = "3.8.132";
    /**
     * Build number
     */
    public final static String FRAMEWORK_BUILD = "11169";
    /**
     * Protocol version
     */
    public final static String PROTOCOL_VERSION = "1.0";
}
