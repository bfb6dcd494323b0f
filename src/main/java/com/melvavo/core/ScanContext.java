/*
 * Records when a scan started and which resource limits apply; the compact constructor replaces a
 * null limit with ResourceScanLimits.defaults(), so begin(null) behaves like begin().
 */
package com.melvavo.core;

import com.melvavo.platform.ResourceScanLimits;

import java.time.Instant;

public record ScanContext(Instant startedAt, ResourceScanLimits resourceScanLimits) {
    public ScanContext {
        resourceScanLimits = resourceScanLimits == null ? ResourceScanLimits.defaults() : resourceScanLimits;
    }

    public static ScanContext begin(ResourceScanLimits limits) {
        return new ScanContext(Instant.now(), limits);
    }

    public static ScanContext begin() {
        return begin(ResourceScanLimits.defaults());
    }
}
