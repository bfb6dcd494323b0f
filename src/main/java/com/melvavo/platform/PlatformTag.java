/*
 * One tag of a registry and its member ids. Members are copied into an immutable list, so a null
 * list throws.
 */
package com.melvavo.platform;

import java.util.List;

public record PlatformTag(String registryId, String tagId, String namespace, List<String> members) {
	public PlatformTag {
		members = List.copyOf(members);
	}
}
