/*
 * Builds styled chat lines for command feedback and sends them to a command source. Every line
 * except the header starts with the bracketed PREFIX from prefix(), followed by a marker or label
 * and the text, each piece with its own class_124 formatting. info, success and warn all go
 * through send and differ only in marker and formats. error is delivered with method_9213, while
 * the rest use method_9226 with a supplier and false.
 */
package com.melvavo.commands;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

final class CommandUi {
    private static final String PREFIX = "MelvaVo";

    private CommandUi() {
    }

    /**
     * Unlike the other methods, the header frames the title itself instead of starting with the
     * bracketed prefix.
     */
    static void header(class_2168 source, String title) {
        class_5250 message = class_2561.method_43473()
                .method_10852(class_2561.method_43470("\u2500\u2500 ").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470(PREFIX).method_27695(class_124.field_1075, class_124.field_1067))
                .method_10852(class_2561.method_43470(" \u00b7 ").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470(title).method_27695(class_124.field_1068, class_124.field_1067))
                .method_10852(class_2561.method_43470(" \u2500\u2500").method_27692(class_124.field_1063));
        // The component is fully built before the call, so the supplier only hands back the
        // finished message.
        source.method_9226(() -> message, false);
    }

    static void info(class_2168 source, String message) {
        send(source, "\u2022 ", class_124.field_1080, message, class_124.field_1068);
    }

    static void success(class_2168 source, String message) {
        send(source, "\u2713 ", class_124.field_1060, message, class_124.field_1068);
    }

    static void warn(class_2168 source, String message) {
        send(source, "! ", class_124.field_1065, message, class_124.field_1054);
    }

    static void error(class_2168 source, String message) {
        class_5250 component = prefix()
                .method_10852(class_2561.method_43470("\u2715 ").method_27692(class_124.field_1061))
                .method_10852(class_2561.method_43470(message == null ? "Unknown error" : message).method_27692(class_124.field_1061));
        // Errors go through method_9213 with the component itself rather than the
        // supplier-and-flag form used by every other method here.
        source.method_9213(component);
    }

    static void field(class_2168 source, String key, Object value) {
        class_5250 component = prefix()
                .method_10852(class_2561.method_43470(key + ": ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(String.valueOf(value)).method_27692(class_124.field_1068));
        source.method_9226(() -> component, false);
    }

    static void command(class_2168 source, String command, String description) {
        class_5250 component = prefix()
                .method_10852(class_2561.method_43470(command).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(" \u2014 ").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470(description).method_27692(class_124.field_1080));
        source.method_9226(() -> component, false);
    }

    /**
     * Shared by info, success and warn: prefix first, then the marker in markerColor, then the
     * message in textColor.
     */
    private static void send(
            class_2168 source,
            String marker,
            class_124 markerColor,
            String message,
            class_124 textColor
    ) {
        class_5250 component = prefix()
                .method_10852(class_2561.method_43470(marker).method_27692(markerColor))
                .method_10852(class_2561.method_43470(message == null ? "" : message).method_27692(textColor));
        source.method_9226(() -> component, false);
    }

    private static class_5250 prefix() {
        return class_2561.method_43473()
                .method_10852(class_2561.method_43470("[").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470(PREFIX).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470("] ").method_27692(class_124.field_1063));
    }
}
