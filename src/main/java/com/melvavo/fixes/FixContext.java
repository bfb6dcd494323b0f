/*
 * Bundles the snapshot, graph, diagnostics, directories and resource readers that fixes work with.
 * Every shorter constructor delegates to the canonical one. That constructor normalizes the
 * inputs, so each instance ends up with an immutable source-path map and non-null mod and source
 * readers.
 */
package com.melvavo.fixes;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.graph.Graph;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

public record FixContext(ModpackSnapshot snapshot, Graph graph, DiagnosticStore diagnostics, Path gameDirectory,
                         Path generatedRoot, Path historyFile, Path backupRoot, Map<String,String> modSourcePaths,
                         ModResourceReader modResourceReader, SourceResourceReader sourceResourceReader,
                         LiveResourceStackReader liveResourceStackReader,
                         boolean liveServerDataReloadAvailable, boolean serverDataReloadInProgress,
                         Path registeredGeneratedDataRoot){
    /**
     * Shortest form: no readers, no reload in progress and no registered generated data root.
     */
    public FixContext(ModpackSnapshot snapshot, Graph graph, DiagnosticStore diagnostics, Path gameDirectory,
                      Path generatedRoot, Path historyFile, Path backupRoot, Map<String,String> modSourcePaths,
                      boolean liveServerDataReloadAvailable){this(snapshot,graph,diagnostics,gameDirectory,generatedRoot,historyFile,backupRoot,modSourcePaths,null,null,null,liveServerDataReloadAvailable,false,null);}
    /**
     * Adds a mod reader and leaves the source reader null, so the canonical constructor derives it
     * from that mod reader.
     */
    public FixContext(ModpackSnapshot snapshot, Graph graph, DiagnosticStore diagnostics, Path gameDirectory,
                      Path generatedRoot, Path historyFile, Path backupRoot, Map<String,String> modSourcePaths,
                      ModResourceReader modResourceReader, boolean liveServerDataReloadAvailable,
                      boolean serverDataReloadInProgress, Path registeredGeneratedDataRoot){
        this(snapshot,graph,diagnostics,gameDirectory,generatedRoot,historyFile,backupRoot,modSourcePaths,modResourceReader,null,null,liveServerDataReloadAvailable,serverDataReloadInProgress,registeredGeneratedDataRoot);
    }
    /**
     * Also takes an explicit source reader; only the live resource stack reader stays null, since
     * the canonical constructor gives it no default.
     */
    public FixContext(ModpackSnapshot snapshot, Graph graph, DiagnosticStore diagnostics, Path gameDirectory,
                      Path generatedRoot, Path historyFile, Path backupRoot, Map<String,String> modSourcePaths,
                      ModResourceReader modResourceReader, SourceResourceReader sourceResourceReader,
                      boolean liveServerDataReloadAvailable, boolean serverDataReloadInProgress,
                      Path registeredGeneratedDataRoot){
        this(snapshot,graph,diagnostics,gameDirectory,generatedRoot,historyFile,backupRoot,modSourcePaths,modResourceReader,sourceResourceReader,null,liveServerDataReloadAvailable,serverDataReloadInProgress,registeredGeneratedDataRoot);
    }
    /**
     * A null map becomes empty, and any other map is copied with Map.copyOf, which rejects null
     * keys or values.
     */
    public FixContext{modSourcePaths=modSourcePaths==null?Map.of():Map.copyOf(modSourcePaths);
        // Without a mod reader, every read throws IOException. The fallback source reader ignores
        // its expected argument and reads type/namespace/path from the mod, so "recipes",
        // "minecraft", "stone.json" becomes "recipes/minecraft/stone.json". Because it captures
        // the effective reader, it fails the same way when no mod reader was given.
        ModResourceReader effectiveModReader=modResourceReader==null?(id,path,max)->{throw new IOException("Mod resource reader is unavailable.");}:modResourceReader;modResourceReader=effectiveModReader;SourceResourceReader fallback=(type,ns,path,modId,expected,max)->effectiveModReader.read(modId,type+"/"+ns+"/"+path,max);
        // A supplied source reader always takes precedence over the fallback.
        sourceResourceReader=sourceResourceReader==null?fallback:sourceResourceReader;}
}
