/*
 * Loader-neutral hook for sending requests. A loader installs a Sender, and requestFromServer
 * forwards each call to it and returns the request id the sender gives back. Calls fail with
 * IllegalStateException while no sender is installed.
 */
package com.melvavo.network;

import java.util.Objects;

public final class ClientNetworkTransport {
    @FunctionalInterface
    public interface Sender {
        String request(NetworkRequestType type, String query, int page, int pageSize);
    }

    /**
     * The field is volatile, so an install on one thread is seen by callers on other threads.
     */
    private static volatile Sender sender;

    private ClientNetworkTransport() {
    }

    public static void install(Sender nextSender) {
        sender = Objects.requireNonNull(nextSender, "nextSender");
    }

    public static boolean isInstalled() {
        return sender != null;
    }

    public static String requestFromServer(NetworkRequestType type, String query, int page, int pageSize) {
        // The sender is read once into a local, so the null check and the call use the same
        // sender.
        Sender current = sender;
        if (current == null) {
            throw new IllegalStateException("MelvaVo client network transport is not installed for this loader.");
        }
        return current.request(type, query, page, pageSize);
    }
}
