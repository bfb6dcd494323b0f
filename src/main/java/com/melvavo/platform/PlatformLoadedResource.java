/*
 * One resource's namespace, path, source pack, credited provider and bytes, with a flag marking
 * the effective copy. The five-argument constructor sets effective to false.
 */
package com.melvavo.platform;

/**
 * Server-data bytes of one resource from one resource-pack source.
 */
public record PlatformLoadedResource(
		String namespace,
		String path,
		String sourcePackId,
		String providerId,
		byte[] contents,
		boolean effective
) {
	private static final byte[] EMPTY = new byte[0];

	public PlatformLoadedResource(
			String namespace, String path, String sourcePackId, String providerId, byte[] contents) {
		this(namespace, path, sourcePackId, providerId, contents, false);
	}

	public PlatformLoadedResource {
		// Null contents become a shared empty array, so sizeBytes returns 0 instead of throwing.
		contents = contents == null ? EMPTY : contents;
	}

	public int sizeBytes() {
		return contents.length;
	}
}
