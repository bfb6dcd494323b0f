package com.melvavo.scanner;

import com.melvavo.model.resource.ResourceInfo;

import java.util.List;

/** Strictly resolves an unambiguous scanned resource to its native loader identity. */
final class EffectiveLoadedResourceProviderResolver {
    private EffectiveLoadedResourceProviderResolver() { }

    /**
     * Matches scanned resources without an effective marker by logical key and
     * hash, and collects their distinct non-blank provider ids.
     */
    static Resolution resolve(String logicalKey, String sha256, List<ResourceInfo> scannedResources) {
        // Null inputs count as no match, not as ambiguity.
        if (logicalKey == null || sha256 == null || scannedResources == null) {
            return Resolution.none();
        }

        // Only resources whose effective() is null are candidates. Duplicates from the same
        // provider count once.
        List<String> providers = scannedResources.stream()
                .filter(resource -> resource != null && resource.effective() == null)
                .filter(resource -> logicalKey.equals(resource.logicalKey()))
                .filter(resource -> sha256.equals(resource.sha256()))
                .map(ResourceInfo::providerModId)
                .filter(provider -> provider != null && !provider.isBlank())
                .distinct()
                .toList();

        if (providers.size() == 1) {
            return Resolution.resolved(providers.get(0));
        }

        /* Different loader owners of the same hash are not a safe runtime tie. */
        return providers.size() > 1 ? Resolution.ambiguousResolution() : Resolution.none();
    }

    /**
     * An ambiguous result has matched true and a null provider. none also covers matching
     * resources that all lack a provider id.
     */
    record Resolution(String provider, boolean matched, boolean ambiguous) {
        static Resolution none() {
            return new Resolution(null, false, false);
        }

        static Resolution ambiguousResolution() {
            return new Resolution(null, true, true);
        }

        static Resolution resolved(String provider) {
            return new Resolution(provider, true, false);
        }
    }
}
