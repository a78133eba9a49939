/*
 * Holds the support module's settings. They are created only through init and duplicated by copy,
 * and the host stays null unless setHost is called.
 */
package games.my.mrgs.support;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;

/**
 * Settings of the support module: the support server's host (unset: the support library's own).
 */
public final class MRGSMyGamesSupportParams implements MRGSModuleParams {

    private String host;

    private MRGSMyGamesSupportParams() {
    }

    @NonNull
    public static MRGSMyGamesSupportParams init() {
        return new MRGSMyGamesSupportParams();
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public MRGSModuleParams copy() {
        // The copy is a new instance with the same host reference, so a later setHost on either
        // object leaves the other unchanged.
        MRGSMyGamesSupportParams copy = new MRGSMyGamesSupportParams();
        copy.host = host;
        return copy;
    }

    @NonNull
    @Override
    public String toString() {
        // An unset host prints as null.
        return "MRGSMyGamesSupportParams:{ host: " + host + " }";
    }
}
