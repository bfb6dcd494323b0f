/*
 * Node kinds; any registry other than item, block, entity type or fluid maps to REGISTRY_OBJECT.
 */
package com.melvavo.graph;

public enum GraphNodeType {
    MOD,
    ITEM,
    BLOCK,
    ENTITY,
    FLUID,
    RECIPE,
    TAG,
    RESOURCE,
    LOOT,
    WORLDGEN,
    REGISTRY_OBJECT
}
