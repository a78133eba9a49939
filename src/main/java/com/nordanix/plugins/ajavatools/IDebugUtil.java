package com.nordanix.plugins.ajavatools;

/**
 * Debug helpers; a stub when debug mode is off.
 */
public interface IDebugUtil {
    void listAllSignatures();

    void pullInternalData();

    void pushInternalData();
}
