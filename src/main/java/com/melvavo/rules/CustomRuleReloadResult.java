/*
 * Carries the rules from a reload along with a success flag and an error text; a failed reload
 * still carries a rule set.
 */
package com.melvavo.rules;

/** Result of a filesystem-backed rule reload. */
public record CustomRuleReloadResult(CustomRuleSet rules, boolean successful, String error) {
    public CustomRuleReloadResult {
        // Nulls become an empty rule set and an empty error, so readers never need to check for
        // null.
        rules = rules == null ? CustomRuleSet.empty() : rules;
        error = error == null ? "" : error;
    }

    public static CustomRuleReloadResult success(CustomRuleSet rules) {
        return new CustomRuleReloadResult(rules, true, "");
    }

    public static CustomRuleReloadResult failure(CustomRuleSet rules, Throwable throwable) {
        // The error falls back to the exception's simple class name when its message is null or
        // blank, and to 'unknown I/O failure' when there is no exception.
        String detail = throwable == null ? "unknown I/O failure" : throwable.getMessage();
        if (detail == null || detail.isBlank()) {
            detail = throwable == null ? "unknown I/O failure" : throwable.getClass().getSimpleName();
        }
        return new CustomRuleReloadResult(rules, false, detail);
    }
}
