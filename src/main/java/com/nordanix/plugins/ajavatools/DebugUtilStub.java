package com.nordanix.plugins.ajavatools;

/**
 * The debug helpers with debug mode off: each does nothing.
 */
class DebugUtilStub implements IDebugUtil {
    @Override
    public void listAllSignatures() {
    }

    @Override
    public void pullInternalData() {
    }

    @Override
    public void pushInternalData() {
    }
}
