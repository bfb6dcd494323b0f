/*
 * Computes a SHA-256 hex digest of a file or directory tree that depends only on relative paths,
 * file lengths and contents, so a copy placed elsewhere hashes the same. hash writes a tree marker
 * and then calls hashDirectory, which recurses in name order. It adds a directory record for each
 * subdirectory and a file record for each regular file, while links and special files add nothing.
 * Every field goes through update, which appends a zero byte after the field.
 */
package com.melvavo.fixes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

/**
 * Hashes a MelvaVo-owned generated tree by relative path and content, so a
 * backup copy hashes like its original wherever it lies. A missing path
 * hashes to {@code ABSENT}.
 */
final class DirectoryHasher {
    private static final String ABSENT = "ABSENT";
    private static final int BUFFER_SIZE = 128 * 1024;

    String hash(Path root) throws IOException {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return ABSENT;
        MessageDigest digest = sha256();
        update(digest, "tree");
        if (Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            hashDirectory(digest, root, root);
        } else {
            // A single regular file at the root is recorded under an empty name.
            hashFile(digest, root, "");
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void hashDirectory(MessageDigest digest, Path root, Path directory) throws IOException {
        // Children are sorted by name so the digest is stable.
        List<Path> children;
        try (Stream<Path> entries = Files.list(directory)) {
            children = entries.sorted(Comparator.comparing(path -> path.getFileName().toString())).toList();
        }
        for (Path child : children) {
            // The name is relative to the root, and backslashes become slashes, so the same tree
            // hashes alike under either path separator.
            String name = root.relativize(child).toString().replace('\\', '/');
            if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                update(digest, "directory");
                update(digest, name);
                hashDirectory(digest, root, child);
            } else if (Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)) {
                hashFile(digest, child, name);
            }
            // Links and special files are skipped, as BackupManager.copyTree skips them.
        }
    }

    /**
     * Each file is reduced to its own content digest plus its byte length before it enters the
     * tree digest. The file is read in 128 KiB chunks, so a large file is never held in memory
     * whole.
     */
    private static void hashFile(MessageDigest digest, Path file, String name) throws IOException {
        MessageDigest content = sha256();
        long length = 0;
        try (InputStream input = Files.newInputStream(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                content.update(buffer, 0, read);
                length += read;
            }
        }
        update(digest, "file");
        update(digest, name);
        update(digest, Long.toString(length));
        update(digest, HexFormat.of().formatHex(content.digest()));
    }

    private static void update(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        // The zero byte marks where each field ends. For example, the names ab then c feed
        // different bytes from a then bc.
        digest.update((byte) 0);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
