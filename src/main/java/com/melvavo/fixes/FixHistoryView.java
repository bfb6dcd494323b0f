/*
 * Immutable snapshot of history entries with, keyed by historyId, the reason each one cannot be
 * rolled back. rollbackBlockedReason gives "" for a null or unlisted id, meaning no reason is
 * recorded.
 */
package com.melvavo.fixes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record FixHistoryView(List<FixHistoryEntry> entries, Map<String, String> rollbackBlockedReasons) {
    public FixHistoryView {
        entries = entries == null ? List.of() : List.copyOf(entries);
        rollbackBlockedReasons = Map.copyOf(new LinkedHashMap<>(rollbackBlockedReasons == null ? Map.of() : rollbackBlockedReasons));
    }

    public String rollbackBlockedReason(String historyId) {
        return rollbackBlockedReasons.getOrDefault(historyId == null ? "" : historyId, "");
    }
}
