/*
 * Exposes one shared SLF4J logger, created under a fixed name, for static use.
 */
package com.melvavo.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MelvaVoLog {
    public static final Logger LOGGER = LoggerFactory.getLogger("MelvaVo");

    private MelvaVoLog() {
    }
}
