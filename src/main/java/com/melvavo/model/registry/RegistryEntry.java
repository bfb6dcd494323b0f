/*
 * Record that ties one object id to its registry and to the mod id credited as its source.
 */
package com.melvavo.model.registry;

public record RegistryEntry(String registryId, String objectId, String sourceModId) {
}
