/*
 * Serializes a ReportData to a UTF-8 JSON file using Gson, writing null fields and passing every
 * string through the sanitizing adapter, with optional pretty printing.
 */
package com.melvavo.report;

import com.melvavo.util.SanitizedStringTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class JsonReportWriter {
    public void write(Path target, ReportData report, boolean pretty) throws IOException {
        // Creates missing parent directories; the writer below then creates or truncates the
        // target file.
        Files.createDirectories(target.getParent());
        GsonBuilder builder = new GsonBuilder().serializeNulls().registerTypeAdapter(String.class, new SanitizedStringTypeAdapter());
        if (pretty) builder.setPrettyPrinting();
        Gson gson = builder.create();
        try (Writer writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
            gson.toJson(report, writer);
        }
    }
}
