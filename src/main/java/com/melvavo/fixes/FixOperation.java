/*
 * One step of a fix plan, with its target and string parameters. Nulls become REVIEW, empty text
 * or an empty map, and the parameters are copied into an unmodifiable map.
 */
package com.melvavo.fixes;

import java.util.Map;

public record FixOperation(
        FixOperationType type,
        String target,
        String description,
        boolean generatedLayerOnly,
        Map<String, String> parameters
) {
    public FixOperation {
        type = type == null ? FixOperationType.REVIEW : type;
        target = target == null ? "" : target;
        description = description == null ? "" : description;
        parameters = parameters == null ? Map.of() : Map.copyOf(parameters);
    }

    /**
     * Shorthand for an operation without parameters.
     */
    public FixOperation(FixOperationType type, String target, String description, boolean generatedLayerOnly) {
        this(type, target, description, generatedLayerOnly, Map.of());
    }
}
