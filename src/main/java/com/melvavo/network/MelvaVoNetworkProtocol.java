/*
 * Protocol version string named in error and log messages when one side lacks the MelvaVo payload
 * types.
 */
package com.melvavo.network;

public final class MelvaVoNetworkProtocol {
    public static final String PROTOCOL_VERSION = "4";

    private MelvaVoNetworkProtocol() {
    }
}
