/*
 * One registry object, with its registry id and the mod id credited as its source.
 */
package com.melvavo.platform;

public record PlatformRegistryEntry(String registryId, String objectId, String sourceModId) {
}
