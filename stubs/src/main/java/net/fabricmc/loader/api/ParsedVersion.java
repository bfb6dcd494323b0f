// Stand-in for Fabric Loader (Minecraft 1.21.1): only what MelvaVo and the stand-in host need.
package net.fabricmc.loader.api;

import java.util.Arrays;

/** host side: the Version behind Version.parse. */
final class ParsedVersion implements Version {
    private final String text;
    private final int[] numbers;     // null when the text is not of the form 1.2.3[-pre][+build]
    private final String prerelease; // null when there is none

    ParsedVersion(String text) {
        this.text = text;
        String core = text;
        int plus = core.indexOf('+');
        if (plus >= 0) {
            core = core.substring(0, plus);
        }
        String pre = null;
        int dash = core.indexOf('-');
        if (dash >= 0) {
            pre = core.substring(dash + 1);
            core = core.substring(0, dash);
        }
        if (core.matches("\\d{1,9}(\\.\\d{1,9})*") && (pre == null || pre.matches("[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*"))) {
            this.numbers = Arrays.stream(core.split("\\.")).mapToInt(Integer::parseInt).toArray();
            this.prerelease = pre;
        } else {
            this.numbers = null;
            this.prerelease = null;
        }
    }

    @Override
    public String getFriendlyString() {
        return text;
    }

    @Override
    public int compareTo(Version other) {
        if (!(other instanceof ParsedVersion that) || numbers == null || that.numbers == null) {
            return text.compareTo(other.getFriendlyString());
        }
        for (int i = 0; i < Math.max(numbers.length, that.numbers.length); i++) {
            int left = i < numbers.length ? numbers[i] : 0;
            int right = i < that.numbers.length ? that.numbers[i] : 0;
            if (left != right) {
                return Integer.compare(left, right);
            }
        }
        if (prerelease == null || that.prerelease == null) {
            return prerelease == null ? (that.prerelease == null ? 0 : 1) : -1;
        }
        return comparePrerelease(prerelease.split("\\."), that.prerelease.split("\\."));
    }

    /** Dot-separated identifiers: numbers by value and before words, words as text, a shorter list first. */
    private static int comparePrerelease(String[] left, String[] right) {
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            boolean leftNumber = left[i].matches("\\d+");
            boolean rightNumber = right[i].matches("\\d+");
            int result;
            if (leftNumber && rightNumber) {
                String a = left[i].replaceFirst("^0+(?=.)", "");
                String b = right[i].replaceFirst("^0+(?=.)", "");
                result = a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
            } else if (leftNumber != rightNumber) {
                result = leftNumber ? -1 : 1;
            } else {
                result = left[i].compareTo(right[i]);
            }
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(left.length, right.length);
    }
}
