/*
 * Possible outcomes of a server data reload request: unavailable, started or queued.
 */
package com.melvavo.platform;

public enum ServerDataReloadRequest {
    UNAVAILABLE,
    STARTED,
    QUEUED
}
