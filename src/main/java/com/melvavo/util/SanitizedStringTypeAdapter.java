/*
 * Gson adapter for String that passes every written value through ExportSanitizer and reads
 * strings back as they stand. JSON null maps to Java null both ways.
 */
package com.melvavo.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/** Writes every exported string through {@link ExportSanitizer}. */
public final class SanitizedStringTypeAdapter extends TypeAdapter<String> {
    @Override
    public void write(JsonWriter out, String value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // Only output is sanitized; read returns stored text unchanged.
            out.value(ExportSanitizer.sanitize(value));
        }
    }

    @Override
    public String read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return in.nextString();
    }
}
