/*
 * Evidence item whose object list is an immutable copy and is never null.
 */
package com.melvavo.diagnostics;

import java.util.List;

public record Evidence(String code, String description, List<String> objects) {
    public Evidence {
        objects = objects == null ? List.of() : List.copyOf(objects);
    }
}
