/*
 * Record that carries a platform adapter and rejects a null one when constructed.
 */
package com.melvavo.core;

import com.melvavo.platform.PlatformAdapter;

import java.util.Objects;

public record ModpackContext(PlatformAdapter platform) {
    public ModpackContext {
        Objects.requireNonNull(platform, "platform");
    }
}
