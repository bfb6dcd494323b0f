/*
 * Writes fix output into a pack directory in two ways: stage writes an inactive manifest, a README
 * and, unless the plan needs a user choice, the generated files; applyConcrete writes the
 * operations into a real datapack with pack.mcmeta and an audit record. isAppliedState compares
 * the files on disk with the bytes applyConcrete would write. For both concrete operation types,
 * the source bytes are first read through the context's source reader and checked against the
 * scanned SHA-256, so a changed source throws before that operation writes anything. Destinations
 * are built from validated namespace and path parameters under the pack-type folder. Each file is
 * written to a ".tmp" sibling and then moved over the target.
 */
package com.melvavo.fixes;

import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.util.PathSecurity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/** Writes staged and active built-in fixes inside their selected generated packs. */
public final class GeneratedPatchWriter {
    /**
     * Limit passed to the source resource reader for each generated resource: 16 × 1024 × 1024
     * bytes, or 16 MiB.
     */
    private static final long MAX_RESOURCE_BYTES = 16L * 1024L * 1024L;
    /**
     * Limit on bytes read from an existing pack.mcmeta while checking it. 65,536 bytes pass; one
     * more byte makes the check fail, and the file is then rewritten.
     */
    private static final long MAX_PACK_MCMETA_BYTES = 64L * 1024L;
    /**
     * Pretty-printing Gson shared by every JSON write of this instance, so manifests, pack.mcmeta
     * and audit files are written indented.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Creates the staging directory and writes the manifest and README before any generated file.
     * Returns the written paths relative to target, with forward slashes, in write order.
     */
    public List<String> stage(Path target, FixPlan plan, Diagnostic diagnostic, FixContext context, FixValidationResult validation) throws IOException {
        Files.createDirectories(target);
        List<String> changed = new ArrayList<>();
        Path manifest = target.resolve("manifest.json");
        // Format version "2" with active false marks staged output. The state is REVIEW_REQUIRED
        // when the plan needs a user choice and STAGED otherwise; a missing snapshot or diagnostic
        // is stored as an empty string.
        Manifest payload = new Manifest(
                "2", false,
                plan.requiresUserChoice() ? "REVIEW_REQUIRED" : "STAGED",
                Instant.now().toString(),
                context.snapshot() == null ? "" : context.snapshot().packFingerprint(),
                diagnostic == null ? "" : diagnostic.id(),
                plan,
                validation
        );
        writeJsonAtomic(manifest, payload);
        changed.add("manifest.json");

        Path readme = target.resolve("README.txt");
        // Repeats the plan's title, safety level and diagnostic id, and uses the same state rule
        // as the manifest.
        String text = "MelvaVo staged fix\n=========================\n\n"
                + "This directory is INACTIVE staging data. Minecraft does not load it as a datapack/resource pack.\n"
                + "Original mod JAR files were not modified.\n\n"
                + "Plan: " + plan.title() + "\n"
                + "Safety: " + plan.safetyLevel() + "\n"
                + "Diagnostic: " + plan.diagnosticId() + "\n"
                + (plan.requiresUserChoice() ? "State: REVIEW_REQUIRED\n" : "State: STAGED\n");
        writeBytesAtomic(readme, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        changed.add("README.txt");

        // Plans that need a user choice stop after the manifest and README, so no generated file
        // is staged for them.
        if (!plan.requiresUserChoice()) {
            for (FixOperation operation : plan.operations()) {
                if (operation.type() == FixOperationType.CREATE_GENERATED_RESOURCE) {
                    // The source hash is checked before the destination is computed, so a changed
                    // source throws an IOException and this operation writes nothing. Files
                    // written by earlier operations remain.
                    byte[] bytes = verifiedSourceBytes(operation, context);
                    Path destination = generatedDestination(target, operation.parameters());
                    writeBytesAtomic(destination, bytes);
                    changed.add(target.relativize(destination).toString().replace('\\', '/'));
                } else if (operation.type() == FixOperationType.CREATE_GENERATED_RECIPE_PATCH) {
                    verifyRecipeSource(operation, context);
                    // The source was verified first even for modes other than "disable". In
                    // staging those modes write nothing; only "disable" writes the disabled-recipe
                    // JSON.
                    if (!"disable".equals(operation.parameters().getOrDefault("mode", ""))) continue;
                    Path destination = generatedDataDestination(target, operation.parameters());
                    writeBytesAtomic(destination, disabledRecipeJson(context));
                    changed.add(target.relativize(destination).toString().replace('\\', '/'));
                }
            }
        }
        // Returns an unmodifiable copy, so callers cannot change the list.
        return List.copyOf(changed);
    }

    /** Creates a valid datapack root for the default Minecraft version. */
    public void ensureDataPackSkeleton(Path packRoot) throws IOException {
        // Delegates with a fixed default version string; the two-argument form maps that string to
        // a pack format.
        ensureDataPackSkeleton(packRoot, "1.21.1");
    }

    /**
     * The format is looked up before ensurePackSkeleton creates any directory, so an unknown
     * version throws IllegalArgumentException and nothing is created.
     */
    public void ensureDataPackSkeleton(Path packRoot, String minecraftVersion) throws IOException {
        ensurePackSkeleton(packRoot, MinecraftPackFormats.dataPackFormat(minecraftVersion),
                "MelvaVo generated compatibility data by NorthwindDev");
    }

    /** Creates a valid resource-pack root for generated assets. */
    public void ensureResourcePackSkeleton(Path packRoot) throws IOException {
        ensureResourcePackSkeleton(packRoot, "1.21.1");
    }

    public void ensureResourcePackSkeleton(Path packRoot, String minecraftVersion) throws IOException {
        ensurePackSkeleton(packRoot, MinecraftPackFormats.resourcePackFormat(minecraftVersion),
                "MelvaVo generated compatibility assets by NorthwindDev");
    }

    /**
     * Used for both pack kinds. Only pack.mcmeta is touched, and only when it is not already a
     * valid file with the wanted format.
     */
    private void ensurePackSkeleton(Path packRoot, int expectedFormat, String description) throws IOException {
        Files.createDirectories(packRoot);
        Path mcmeta = PathSecurity.requireInside(packRoot, packRoot.resolve("pack.mcmeta"), "generated pack metadata");
        // An existing file with the right format is kept as it is, description included. A file
        // with another format, for example 15 when 48 is wanted, is replaced completely.
        if (validPackMetadata(mcmeta, expectedFormat)) return;
        Map<String, Object> payload = Map.of("pack", Map.of(
                "pack_format", expectedFormat,
                "description", description));
        writeJsonAtomic(mcmeta, payload);
    }

    /**
     * Returns false instead of throwing for any problem: a missing file, a symbolic link,
     * unreadable or oversized content, malformed JSON, or a pack_format that is missing, not
     * numeric or different.
     */
    private static boolean validPackMetadata(Path mcmeta, int expectedFormat) {
        // A symbolic link counts as invalid, so metadata reached through a link is always
        // rewritten.
        if (!Files.isRegularFile(mcmeta) || Files.isSymbolicLink(mcmeta)) return false;
        try (java.io.Reader reader = new java.io.InputStreamReader(new LimitedInputStream(
                Files.newInputStream(mcmeta), MAX_PACK_MCMETA_BYTES), java.nio.charset.StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (root == null || !root.isJsonObject()) return false;
            JsonElement pack = root.getAsJsonObject().get("pack");
            if (pack == null || !pack.isJsonObject()) return false;
            JsonElement format = pack.getAsJsonObject().get("pack_format");
            return format != null && format.isJsonPrimitive() && format.getAsJsonPrimitive().isNumber()
                    && format.getAsInt() == expectedFormat;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /** Compares exact bytes to report applied only when every concrete operation is already active. */
    public boolean isAppliedState(Path packRoot, FixPlan plan, FixContext context) throws IOException {
        // Null arguments or a missing directory mean "not applied". A source hash mismatch still
        // throws an IOException instead of returning false.
        if (packRoot == null || plan == null || !Files.isDirectory(packRoot)) return false;
        boolean concreteOperation = false;
        for (FixOperation operation : plan.operations()) {
            if (operation.type() == FixOperationType.CREATE_GENERATED_RESOURCE) {
                concreteOperation = true;
                Map<String, String> params = operation.parameters();
                // Asset resources never count as applied, which matches applyConcrete, since it
                // refuses them.
                if (!"data".equals(params.getOrDefault("packType", ""))) return false;
                checkedNamespace(params.get("namespace"));
                checkedRelativePath(params.get("path"));
                byte[] expected = verifiedSourceBytes(operation, context);
                Path destination = generatedDestination(packRoot, params);
                // Requires an exact byte match, so identical content with an extra trailing
                // newline counts as not applied.
                if (!fileEquals(destination, expected)) return false;
            } else if (operation.type() == FixOperationType.CREATE_GENERATED_RECIPE_PATCH) {
                concreteOperation = true;
                verifyRecipeSource(operation, context);
                Map<String, String> params = operation.parameters();
                String mode = params.getOrDefault("mode", "");
                Path destination = generatedDataDestination(packRoot, params);
                // "keep" counts as applied only when no generated override exists at the
                // destination. "disable" needs the exact template bytes, and any other mode means
                // not applied.
                if ("keep".equals(mode)) {
                    if (Files.exists(destination)) return false;
                } else if ("disable".equals(mode)) {
                    if (!fileEquals(destination, disabledRecipeJson(context))) return false;
                } else {
                    return false;
                }
            }
        }
        // A plan with no operation of the two concrete types is never reported as applied, even
        // though the loop found no mismatch.
        return concreteOperation;
    }

    /**
     * Ensures pack.mcmeta exists, runs the operations in plan order, then writes an audit file. If
     * an operation throws, files from earlier operations remain and no audit is written.
     */
    public List<String> applyConcrete(Path packRoot, FixPlan plan, Diagnostic diagnostic, FixContext context) throws IOException {
        // Without a context or snapshot, the default version string is used. A snapshot version
        // missing from MinecraftPackFormats throws IllegalArgumentException before anything is
        // written.
        String minecraftVersion = context == null || context.snapshot() == null ? "1.21.1" : context.snapshot().minecraftVersion();
        ensureDataPackSkeleton(packRoot, minecraftVersion);
        List<String> changed = new ArrayList<>();
        for (FixOperation operation : plan.operations()) {
            if (operation.type() == FixOperationType.CREATE_GENERATED_RESOURCE) {
                Map<String, String> params = operation.parameters();
                String packType = params.getOrDefault("packType", "");
                if (!"data".equals(packType)) throw new IOException("Only data resources can be actively applied in this version.");
                byte[] bytes = verifiedSourceBytes(operation, context);
                Path destination = generatedDestination(packRoot, params);
                writeBytesAtomic(destination, bytes);
                changed.add(packRoot.relativize(destination).toString().replace('\\', '/'));
            } else if (operation.type() == FixOperationType.CREATE_GENERATED_RECIPE_PATCH) {
                verifyRecipeSource(operation, context);
                Map<String, String> params = operation.parameters();
                String mode = params.getOrDefault("mode", "");
                Path destination = generatedDataDestination(packRoot, params);
                if ("keep".equals(mode)) {
                    // deleteIfExists returns true only when a file was actually removed, so "keep"
                    // with nothing to remove adds no entry.
                    if (Files.deleteIfExists(destination)) {
                        changed.add(packRoot.relativize(destination).toString().replace('\\', '/') + " (removed generated override)");
                    }
                } else if ("disable".equals(mode)) {
                    writeBytesAtomic(destination, disabledRecipeJson(context));
                    changed.add(packRoot.relativize(destination).toString().replace('\\', '/'));
                } else {
                    throw new IOException("Unsupported generated recipe patch mode: " + mode);
                }
            }
        }
        Path audit = packRoot.resolve("melvavo-last-apply.json");
        // Map.of rejects null values, so plan.id() must not be null here. filesChanged lists only
        // the operation files; the audit's own name is appended to the returned list afterwards.
        writeJsonAtomic(audit, Map.of(
                "formatVersion", "1",
                "appliedAt", Instant.now().toString(),
                "diagnosticId", diagnostic == null ? "" : diagnostic.id(),
                "fixPlanId", plan.id(),
                "snapshotFingerprint", context.snapshot() == null ? "" : context.snapshot().packFingerprint(),
                "filesChanged", List.copyOf(changed)));
        changed.add("melvavo-last-apply.json");
        return List.copyOf(changed);
    }

    /** Verifies the source hashes of every concrete operation in the plan. */
    public void verifyConcreteSources(FixPlan plan, FixContext context) throws IOException {
        // Runs the same hash checks as staging and applying without writing anything; the first
        // mismatch throws.
        if (plan == null) return;
        for (FixOperation operation : plan.operations()) {
            if (operation.type() == FixOperationType.CREATE_GENERATED_RESOURCE) {
                verifiedSourceBytes(operation, context);
            } else if (operation.type() == FixOperationType.CREATE_GENERATED_RECIPE_PATCH) {
                verifyRecipeSource(operation, context);
            }
        }
    }

    /**
     * Checks the pack type, namespace and path in that order. It then reads at most
     * MAX_RESOURCE_BYTES through the context's reader and recomputes SHA-256 itself, whatever the
     * reader did with the expected hash.
     */
    private byte[] verifiedSourceBytes(FixOperation operation, FixContext context) throws IOException {
        Map<String, String> params = operation.parameters();
        String packType = params.getOrDefault("packType", "");
        if (!"data".equals(packType) && !"assets".equals(packType)) {
            throw new IOException("Unsupported generated pack type: " + packType);
        }
        String provider = params.getOrDefault("sourceProvider", "");
        String namespace = checkedNamespace(params.get("namespace"));
        String relative = checkedRelativePath(params.get("path"));
        String expectedHash = params.getOrDefault("sha256", "");
        // Used only in the error message, for example "data/mymod/recipes/iron.json".
        String entryName = packType + "/" + namespace + "/" + relative;
        byte[] bytes = context.sourceResourceReader().read(
                packType, namespace, relative, provider, expectedHash, MAX_RESOURCE_BYTES);
        verifyHash(bytes, expectedHash, entryName);
        return bytes;
    }

    private static byte[] disabledRecipeJson(FixContext context) throws IOException {
        // The loader is null when the context or snapshot is missing; the template receives that
        // null as is.
        String loader = context == null || context.snapshot() == null ? null : context.snapshot().loader();
        return RecipeDisableTemplate.disabledRecipeJson(loader);
    }

    private void verifyRecipeSource(FixOperation operation, FixContext context) throws IOException {
        // Recipe patches require the same hash-verified source as generated resources.
        verifiedSourceBytes(operation, context);
    }

    /**
     * The comparison ignores case, so an uppercase scanned hash matches the lowercase hex produced
     * by sha256.
     */
    private static void verifyHash(byte[] bytes, String expectedHash, String entryName) throws IOException {
        String actualHash = sha256(bytes);
        if (!actualHash.equalsIgnoreCase(expectedHash)) {
            throw new IOException("Source resource changed since scan; expected " + expectedHash
                    + " but found " + actualHash + " for " + entryName
                    + ". Run /melvavo scan again.");
        }
    }

    /**
     * A missing packType counts as "data" here. "assets" or any other value throws
     * IllegalArgumentException, an unchecked exception, unlike the IOExceptions from hash checks.
     */
    private static Path generatedDataDestination(Path packRoot, Map<String, String> params) {
        if (!"data".equals(params.getOrDefault("packType", "data"))) {
            throw new IllegalArgumentException("Expected SERVER_DATA destination.");
        }
        return generatedDestination(packRoot, params);
    }

    /**
     * Example: packType "data", namespace "mymod" and path "recipes/iron.json" under /p give
     * /p/data/mymod/recipes/iron.json. Both the pack-type folder and the final path pass through
     * PathSecurity.requireInside, and the path it returns is what callers receive.
     */
    private static Path generatedDestination(Path packRoot, Map<String, String> params) {
        String packType = params.getOrDefault("packType", "data");
        if (!"data".equals(packType) && !"assets".equals(packType)) {
            throw new IllegalArgumentException("Unsupported generated pack type: " + packType);
        }
        String namespace = checkedNamespace(params.get("namespace"));
        String relative = checkedRelativePath(params.get("path"));
        Path root = packRoot.resolve(packType).toAbsolutePath().normalize();
        PathSecurity.requireInside(packRoot, root, "generated pack root");
        Path destination = root.resolve(namespace).resolve(relative).normalize();
        return PathSecurity.requireInside(root, destination, "generated resource destination");
    }

    /**
     * Accepts only lowercase letters, digits, underscore, dot and hyphen. "my_mod" passes; "MyMod"
     * or null throws IllegalArgumentException.
     */
    private static String checkedNamespace(String value) {
        if (value == null || !value.matches("[a-z0-9_.-]+")) {
            throw new IllegalArgumentException("Unsafe namespace: " + value);
        }
        return value;
    }

    /**
     * First rejects null, blank, leading "/", any backslash and any "..", even inside a name like
     * "a..json", with an "Unsafe" message. It then rejects any character outside lowercase
     * letters, digits and _ . / - with an "Unsupported" message. "recipes/iron.json" passes both
     * checks.
     */
    private static String checkedRelativePath(String value) {
        if (value == null || value.isBlank() || value.startsWith("/") || value.contains("\\")
                || value.contains("..")) {
            throw new IllegalArgumentException("Unsafe generated resource path: " + value);
        }
        if (!value.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Unsupported generated resource path: " + value);
        }
        return value;
    }

    /**
     * Serializes to a sibling "<name>.tmp", for example manifest.json.tmp, and moves it over the
     * target. On any failure the temporary file is deleted and the original exception is rethrown.
     */
    private void writeJsonAtomic(Path path, Object value) throws IOException {
        Files.createDirectories(path.getParent());
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(temporary, java.nio.charset.StandardCharsets.UTF_8)) {
                gson.toJson(value, writer);
            }
            moveAtomic(temporary, path);
        } catch (IOException | RuntimeException exception) {
            deleteTemporaryQuietly(temporary);
            throw exception;
        }
    }


    /**
     * Same temporary-then-move sequence for raw bytes. A leftover .tmp file is overwritten,
     * because Files.write truncates by default.
     */
    private static void writeBytesAtomic(Path path, byte[] bytes) throws IOException {
        Files.createDirectories(path.getParent());
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            Files.write(temporary, bytes);
            moveAtomic(temporary, path);
        } catch (IOException | RuntimeException exception) {
            deleteTemporaryQuietly(temporary);
            throw exception;
        }
    }

    /**
     * Streams the file in chunks instead of loading it. For example, 100,000 expected bytes use a
     * 65,536-byte buffer; read may return fewer bytes than requested, and offset advances only by
     * the number actually read.
     */
    private static boolean fileEquals(Path path, byte[] expected) throws IOException {
        if (!Files.isRegularFile(path) || Files.isSymbolicLink(path)) return false;
        try (InputStream in = Files.newInputStream(path)) {
            // The buffer has at least one byte. With an empty expected array the loop is skipped,
            // so only an empty file matches.
            byte[] buffer = new byte[Math.min(64 * 1024, Math.max(1, expected.length))];
            int offset = 0;
            while (offset < expected.length) {
                int wanted = Math.min(buffer.length, expected.length - offset);
                int read = in.read(buffer, 0, wanted);
                // The file ended before all expected bytes were seen, so it is shorter than
                // expected.
                if (read < 0) return false;
                for (int i = 0; i < read; i++) {
                    if (buffer[i] != expected[offset + i]) return false;
                }
                offset += read;
            }
            // After all expected bytes, one more read must reach end of stream, so a longer file
            // with the same prefix does not match.
            return in.read() < 0;
        }
    }

    /**
     * Gson writes the components as JSON keys with these names, with plan and validation nested
     * inside.
     */
    private record Manifest(String formatVersion, boolean active, String state, String stagedAt, String snapshotFingerprint,
                             String diagnosticId, FixPlan plan, FixValidationResult validation) {
    }

    /**
     * Counts bytes returned by both read methods and throws an IOException once the total passes
     * maxBytes. FilterInputStream's read(byte[]) calls the overridden three-argument read, so
     * those bytes are counted too.
     */
    private static final class LimitedInputStream extends java.io.FilterInputStream {
        private final long maxBytes;
        private long readBytes;

        private LimitedInputStream(InputStream input, long maxBytes) {
            super(input);
            this.maxBytes = maxBytes;
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            if (value >= 0) count(1L);
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int value = super.read(buffer, offset, length);
            if (value > 0) count(value);
            return value;
        }

        /**
         * Throws only once the total exceeds the limit, so exactly maxBytes bytes are allowed.
         */
        private void count(long amount) throws IOException {
            readBytes += amount;
            if (readBytes > maxBytes) {
                throw new IOException("Generated pack metadata exceeds " + maxBytes + " bytes.");
            }
        }
    }

    private static void deleteTemporaryQuietly(Path temporary) {
        try { Files.deleteIfExists(temporary); }
        catch (IOException ignored) { /* cleanup must not hide the original failure */ }
    }

    /**
     * Any IOException from the atomic attempt, not only lack of support, leads to one plain
     * replacing move. If that move also fails, its exception propagates.
     */
    private static void moveAtomic(Path temporary, Path target) throws IOException {
        try {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicMoveFailed) {
            // Fall back to a plain replacing move where atomic moves are not supported.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }



    /**
     * HexFormat.of() produces 64 lowercase hex characters for a SHA-256 digest. Java platforms are
     * required to provide SHA-256, so the checked exception is wrapped in an unchecked one.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
