/*
 * Immutable record holding a worldgen object's registry type and object id together with a
 * provider id.
 */
package com.melvavo.platform;

public record PlatformWorldgenEntry(String registryType, String objectId, String providerId) {
}
