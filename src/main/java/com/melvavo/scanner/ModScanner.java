/*
 * Copies each loaded platform mod into a ModInfo, in platform order. Every declared dependency
 * becomes a DependencyInfo with the same id, range, type, ordering and side, with no filtering by
 * side or type.
 */
package com.melvavo.scanner;

import com.melvavo.core.ModpackContext;
import com.melvavo.core.ScanContext;
import com.melvavo.model.dependency.DependencyInfo;
import com.melvavo.model.mod.ModInfo;

import java.util.List;

public final class ModScanner implements Scanner<List<ModInfo>> {
    @Override
    public List<ModInfo> scan(ModpackContext context, ScanContext scanContext) {
        return context.platform().loadedMods().stream()
                .map(mod -> new ModInfo(
                        mod.modId(), mod.displayName(), mod.version(), mod.description(), mod.authors(), mod.sourceFileName(),
                        mod.dependencies().stream().map(dep -> new DependencyInfo(
                                dep.modId(), dep.versionRange(), dep.type(), dep.ordering(), dep.side())).toList(),
                        mod.modOrigin()))
                .toList();
    }
}
