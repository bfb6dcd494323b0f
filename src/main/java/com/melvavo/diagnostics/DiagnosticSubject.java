/*
 * Subject reference whose type and id are trimmed and never null; present is true only when both
 * are non-blank.
 */
package com.melvavo.diagnostics;

public record DiagnosticSubject(String type, String id) {
    public DiagnosticSubject {
        type = type == null ? "" : type.trim();
        id = id == null ? "" : id.trim();
    }

    public boolean present() {
        return !type.isBlank() && !id.isBlank();
    }
}
