package com.melvavo.runtime.profile;

import com.melvavo.runtime.RuntimeMetrics;

/** Aggregate profiler sample. It stores no entity-level data. */
public record RuntimeProfileSample(long sequence, double tickMillis, RuntimeMetrics metrics) {}
