/*
 * Maps English strings passed in by the screens to keys of the bundled en_us language resource and
 * returns the localized values for those keys. Four indexes are built once at class
 * initialization, each from its own parse of the resource: an exact value-to-key map, %s templates
 * compiled to regular expressions, boundary fragments, and a fixed list of whole-word tokens. text
 * tries them in that order. An exact or template match returns at once; otherwise fragments and
 * then tokens are applied as substring replacements. If the resource is missing or unreadable,
 * every index is empty and non-null strings come back unchanged.
 */
package com.melvavo.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Resolves translation keys from MelvaVo's English screen strings using
 * the bundled en_us language resource.
 */
public final class MelvaVoTranslations {
    private static final String EN_US = "/assets/melvavo/lang/en_us.json";
    /**
     * Values containing %s are left out of this map. When two keys share a value, the first one in
     * the file wins.
     */
    private static final Map<String, String> EXACT = loadExactIndex();
    /**
     * Sorted by template length, longest first, so a more specific pattern is tried before a
     * shorter one that would also match.
     */
    private static final List<Template> TEMPLATES = loadTemplates();
    private static final List<Fragment> FRAGMENTS = loadFragments();
    private static final List<TokenFragment> TOKENS = loadTokenFragments();

    private MelvaVoTranslations() {
    }

    /**
     * Returns a translated value for a known English UI string, falling back to
     * fragment and token replacement; otherwise the input is returned unchanged.
     */
    public static String text(String source) {
        // A null input becomes an empty string, and an empty string is returned without any
        // lookup.
        if (source == null || source.isEmpty()) {
            return source == null ? "" : source;
        }
        String key = EXACT.get(source);
        if (key != null) {
            return class_1074.method_4662(key);
        }
        // A value "Loaded %s items" compiles to ^Loaded (.*?) items$, so "Loaded 12 items" passes
        // "12" as its argument.
        for (Template template : TEMPLATES) {
            Matcher matcher = template.pattern().matcher(source);
            if (matcher.matches()) {
                Object[] args = new Object[matcher.groupCount()];
                for (int i = 0; i < args.length; i++) {
                    String capture = matcher.group(i + 1);
                    // A capture that is itself an exact English value is localized before it is
                    // substituted.
                    String captureKey = EXACT.get(capture);
                    args[i] = captureKey == null ? capture : class_1074.method_4662(captureKey);
                }
                return class_1074.method_4662(template.key(), args);
            }
        }
        // Each replacement pass returns null when it changed nothing, and the code then falls back
        // to the previous string.
        String fragmented = translateFragments(source);
        String base = fragmented == null ? source : fragmented;
        String tokenized = translateTokens(base);
        return tokenized == null ? base : tokenized;
    }

    /**
     * Wraps the translated string in a class_2561 text component.
     */
    public static class_5250 component(String source) {
        return class_2561.method_43470(text(source));
    }

    private static String translateFragments(String source) {
        String result = source;
        boolean changed = false;
        // Longest fragments come first, so a long fragment is replaced before a shorter one inside
        // it can split it.
        for (Fragment fragment : FRAGMENTS) {
            if (!result.contains(fragment.source())) {
                continue;
            }
            String localized = class_1074.method_4662(fragment.key());
            // A key whose localized value equals the English source is skipped and does not count
            // as a change.
            if (localized.equals(fragment.source())) {
                continue;
            }
            result = result.replace(fragment.source(), localized);
            changed = true;
        }
        return changed ? result : null;
    }

    private static List<Fragment> loadFragments() {
        List<Fragment> result = new ArrayList<>();
        JsonObject json = loadEnglish();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString()) {
                continue;
            }
            String value = entry.getValue().getAsString();
            // Keeps only values of 4 to 120 characters that contain an ASCII letter and no
            // placeholder.
            if (value.contains("%s") || value.length() < 4 || value.length() > 120
                    || !value.matches(".*[A-Za-z].*")) {
                continue;
            }
            // Only pieces of larger strings qualify, such as " items", "Status: " or ", done". A
            // bare word like "Items" is left to the token pass.
            boolean boundaryFragment = value.startsWith(" ") || value.endsWith(" ")
                    || value.endsWith(": ") || value.startsWith(", ")
                    || value.startsWith(" \u00b7 ") || value.contains(" \u00b7 ");
            if (!boundaryFragment) {
                continue;
            }
            result.add(new Fragment(value, entry.getKey()));
        }
        result.sort(Comparator.<Fragment>comparingInt(fragment -> fragment.source().length()).reversed());
        return List.copyOf(result);
    }

    private static String translateTokens(String source) {
        String result = source;
        boolean changed = false;
        for (TokenFragment token : TOKENS) {
            Matcher matcher = token.pattern().matcher(result);
            // find serves only as a test; replaceAll then resets the matcher and replaces every
            // occurrence.
            if (!matcher.find()) {
                continue;
            }
            String localized = class_1074.method_4662(token.key());
            if (localized.equals(token.source())) {
                continue;
            }
            // quoteReplacement makes $ and \ in the translation literal rather than group
            // references.
            result = matcher.replaceAll(Matcher.quoteReplacement(localized));
            changed = true;
        }
        return changed ? result : null;
    }

    private static List<TokenFragment> loadTokenFragments() {
        // Only these words are replaced inside larger strings. Each must appear as an exact value
        // in the resource, and the first key holding it is used.
        List<String> safeTokens = List.of("Mods", "Items", "Blocks", "Recipes", "Tags", "Resources",
                "Diagnostics", "Loot", "Worldgen", "Registry", "CONDITIONAL", "BLOCKING", "MODERATE",
                "HIGH", "MEDIUM", "LOW", "INFO", "MANUAL", "Stage available", "guidance only",
                "not available", "truncated");
        JsonObject json = loadEnglish();
        List<TokenFragment> result = new ArrayList<>();
        for (String source : safeTokens) {
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString()
                        || !source.equals(entry.getValue().getAsString())) {
                    continue;
                }
                // The lookarounds forbid a letter, digit or underscore on either side, so "LOW"
                // matches in "LOW risk" but not in "LOWER" or "FLOW".
                Pattern pattern = Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(source) + "(?![A-Za-z0-9_])");
                result.add(new TokenFragment(source, entry.getKey(), pattern));
                break;
            }
        }
        // Longest first, so multi-word tokens are replaced before single words.
        result.sort(Comparator.<TokenFragment>comparingInt(value -> value.source().length()).reversed());
        return List.copyOf(result);
    }

    private static Map<String, String> loadExactIndex() {
        Map<String, String> result = new HashMap<>();
        JsonObject json = loadEnglish();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString()) {
                continue;
            }
            String value = entry.getValue().getAsString();
            if (value.contains("%s")) {
                continue;
            }
            result.putIfAbsent(value, entry.getKey());
        }
        return Map.copyOf(result);
    }

    private static List<Template> loadTemplates() {
        List<Template> result = new ArrayList<>();
        JsonObject json = loadEnglish();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString()) {
                continue;
            }
            String value = entry.getValue().getAsString();
            if (!value.contains("%s")) {
                continue;
            }
            result.add(new Template(entry.getKey(), compileTemplate(value), value.length()));
        }
        result.sort(Comparator.comparingInt(Template::specificity).reversed());
        return List.copyOf(result);
    }

    private static JsonObject loadEnglish() {
        // A missing resource, or any read or parse error, yields an empty object instead of
        // failing class initialization.
        try (InputStream stream = MelvaVoTranslations.class.getResourceAsStream(EN_US)) {
            if (stream == null) {
                return new JsonObject();
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(reader);
                return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            }
        } catch (Exception ignored) {
            return new JsonObject();
        }
    }

    /**
     * Literal text between placeholders is quoted, and each %s becomes a lazy group. With ^, $ and
     * DOTALL, the whole string, newlines included, must match.
     */
    private static Pattern compileTemplate(String template) {
        StringBuilder regex = new StringBuilder("^");
        int cursor = 0;
        while (cursor < template.length()) {
            int placeholder = template.indexOf("%s", cursor);
            if (placeholder < 0) {
                regex.append(Pattern.quote(template.substring(cursor)));
                break;
            }
            regex.append(Pattern.quote(template.substring(cursor, placeholder)));
            regex.append("(.*?)");
            cursor = placeholder + 2;
        }
        regex.append('$');
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /**
     * specificity holds the length of the template's English value.
     */
    private record Template(String key, Pattern pattern, int specificity) {
    }

    private record Fragment(String source, String key) {
    }

    private record TokenFragment(String source, String key, Pattern pattern) {
    }
}
