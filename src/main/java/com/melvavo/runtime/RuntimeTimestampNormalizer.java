package com.melvavo.runtime;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.List;
import java.util.Locale;

/**
 * Turns the bracketed stamps of game logs into fixed-width ISO-8601 text that parses with
 * {@link OffsetDateTime#parse} and sorts chronologically as a string.
 */
final class RuntimeTimestampNormalizer {
    /**
     * SSS cuts the fraction to whole milliseconds and XXX prints a zero offset as "Z", so every
     * output has the same length for a given offset.
     */
    private static final DateTimeFormatter OUTPUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT);
    /**
     * Accepts an optional "." fraction of one to nine digits or a ":" plus exactly three
     * millisecond digits, so "12:34:56.5" and "12:34:56:789" both parse.
     */
    private static final DateTimeFormatter TIME_ONLY = new DateTimeFormatterBuilder()
            .appendPattern("HH:mm:ss")
            .optionalStart().appendLiteral('.').appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, false).optionalEnd()
            .optionalStart().appendLiteral(':').appendValue(ChronoField.MILLI_OF_SECOND, 3).optionalEnd()
            .toFormatter(Locale.ROOT);
    /**
     * Tried in order. The first layout reads English month abbreviations in any letter case. The
     * second takes an ISO date followed by 'T', a space or nothing, then the time-only layout.
     */
    private static final List<DateTimeFormatter> LOCAL_DATE_TIMES = List.of(
            new DateTimeFormatterBuilder().parseCaseInsensitive()
                    .appendPattern("ddMMMyyyy HH:mm:ss")
                    .optionalStart().appendLiteral('.').appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, false).optionalEnd()
                    .toFormatter(Locale.ENGLISH),
            new DateTimeFormatterBuilder()
                    .append(DateTimeFormatter.ISO_LOCAL_DATE)
                    .optionalStart().appendLiteral('T').optionalEnd()
                    .optionalStart().appendLiteral(' ').optionalEnd()
                    .append(TIME_ONLY)
                    .toFormatter(Locale.ROOT));

    private RuntimeTimestampNormalizer() {
    }

    /** Returns the stamp as ISO-8601 with offset, or {@code ""} when it is blank or unreadable. */
    static String normalize(String rawTimestamp, LocalDate fallbackDate) {
        if (rawTimestamp == null || rawTimestamp.isBlank()) {
            return "";
        }
        String raw = rawTimestamp.trim();
        try {
            // Spaces become 'T' so an offset stamp written with a space separator still parses.
            // Only stamps that carry an offset succeed here.
            return OUTPUT.format(OffsetDateTime.parse(raw.replace(' ', 'T')));
        } catch (DateTimeParseException ignored) {
            // Not an offset-bearing stamp.
        }
        // Stamps without an offset are read in the JVM default zone, so the same log can normalize
        // differently on machines set to different zones.
        ZoneId zone = ZoneId.systemDefault();
        for (DateTimeFormatter formatter : LOCAL_DATE_TIMES) {
            try {
                return OUTPUT.format(LocalDateTime.parse(raw, formatter).atZone(zone));
            } catch (DateTimeParseException ignored) {
                // Try the next known layout.
            }
        }
        // A bare clock time needs the caller's date. Without fallbackDate the stamp is reported as
        // unreadable ("").
        LocalTime time = parseTimeOnly(raw);
        if (time == null || fallbackDate == null) {
            return "";
        }
        return OUTPUT.format(fallbackDate.atTime(time).atZone(zone));
    }

    /** The clock time of a time-only stamp ({@code HH:mm:ss}, optionally {@code .SSS} or {@code :SSS}); otherwise null. */
    static LocalTime parseTimeOnly(String rawTimestamp) {
        if (rawTimestamp == null || rawTimestamp.isBlank()) {
            return null;
        }
        try {
            return LocalTime.parse(rawTimestamp.trim(), TIME_ONLY);
        } catch (DateTimeParseException exception) {
            return null;
        }
    }
}
