// Stand-in for Fabric Loader (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.loader.api.metadata.version;

import net.fabricmc.loader.api.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** host side: the VersionPredicate behind VersionPredicate.parse. */
final class ParsedVersionPredicate implements VersionPredicate {
    private static final List<String> OPERATORS = List.of(">=", "<=", ">", "<", "=", "~", "^");

    private final String text;
    private final List<Predicate<Version>> terms = new ArrayList<>();

    ParsedVersionPredicate(String text) {
        this.text = text.trim();
        if (this.text.isEmpty()) {
            // In this stub a malformed requirement throws IllegalArgumentException. Fabric
            // Loader's VersionPredicate.parse throws the checked VersionParsingException instead.
            throw new IllegalArgumentException("Empty version requirement");
        }
        for (String term : this.text.split("\\s+")) {
            terms.add(parseTerm(term));
        }
    }

    @Override
    public boolean test(Version version) {
        return terms.stream().allMatch(term -> term.test(version));
    }

    @Override
    public String toString() {
        return text;
    }

    private static Predicate<Version> parseTerm(String term) {
        if (term.equals("*")) {
            return version -> true;
        }
        String operator = OPERATORS.stream().filter(term::startsWith).findFirst().orElse("");
        String versionText = term.substring(operator.length());
        if (versionText.isEmpty()) {
            throw invalid(term, "no version after the operator");
        }
        String core = versionText.split("[-+]", 2)[0];
        String[] parts = core.split("\\.", -1);
        int wildcard = 0;
        while (wildcard < parts.length && !isWildcard(parts[wildcard])) {
            wildcard++;
        }
        if (wildcard < parts.length) {
            // "1.21.x": every version that starts with 1.21 (its prereleases included)
            if (!operator.isEmpty() && !operator.equals("=")) {
                throw invalid(term, "a wildcard version takes no operator");
            }
            if (!core.equals(versionText) || !Arrays.stream(parts, wildcard, parts.length).allMatch(ParsedVersionPredicate::isWildcard)) {
                throw invalid(term, "only trailing parts can be wildcards");
            }
            int[] prefix = numbers(Arrays.copyOf(parts, wildcard), term);
            if (prefix.length == 0) {
                return version -> true;
            }
            Version lower = Version.parse(join(prefix) + "-0");
            Version upper = upperBound(prefix, prefix.length - 1);
            return version -> version.compareTo(lower) >= 0 && version.compareTo(upper) < 0;
        }
        Version bound = Version.parse(versionText);
        return switch (operator) {
            case ">=" -> version -> version.compareTo(bound) >= 0;
            case "<=" -> version -> version.compareTo(bound) <= 0;
            case ">" -> version -> version.compareTo(bound) > 0;
            case "<" -> version -> version.compareTo(bound) < 0;
            case "~" -> {
                // ~1.2.3: at least 1.2.3, below 1.3 (~1: below 2)
                int[] numbers = numbers(parts, term);
                Version upper = upperBound(numbers, numbers.length == 1 ? 0 : 1);
                yield version -> version.compareTo(bound) >= 0 && version.compareTo(upper) < 0;
            }
            case "^" -> {
                // ^1.2.3: at least 1.2.3, below 2 (^0.2.3: below 0.3)
                int[] numbers = numbers(parts, term);
                int index = 0;
                while (index < numbers.length - 1 && numbers[index] == 0) {
                    index++;
                }
                Version upper = upperBound(numbers, index);
                yield version -> version.compareTo(bound) >= 0 && version.compareTo(upper) < 0;
            }
            default -> version -> version.compareTo(bound) == 0;
        };
    }

    /** The lowest version above all that start with numbers[0..index]: that number plus one, as its first prerelease. */
    private static Version upperBound(int[] numbers, int index) {
        int[] upper = Arrays.copyOf(numbers, index + 1);
        upper[index]++;
        return Version.parse(join(upper) + "-0");
    }

    private static boolean isWildcard(String part) {
        return part.equals("x") || part.equals("X") || part.equals("*");
    }

    private static int[] numbers(String[] parts, String term) {
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("\\d{1,9}")) {
                throw invalid(term, "'" + parts[i] + "' is not a version number");
            }
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return numbers;
    }

    private static String join(int[] numbers) {
        return Arrays.stream(numbers).mapToObj(Integer::toString).collect(Collectors.joining("."));
    }

    private static IllegalArgumentException invalid(String term, String reason) {
        return new IllegalArgumentException("Invalid version requirement '" + term + "': " + reason);
    }
}
