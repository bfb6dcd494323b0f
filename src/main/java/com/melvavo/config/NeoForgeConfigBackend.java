/*
 * Config backend that maps string keys to the ModConfigSpec values declared as public static
 * fields on NeoForgeMelvaVoConfig, so the shared MelvaVoConfig facade can read, write and save
 * them by field name. The map is built by reflection when the backend is constructed and never
 * changes afterwards. Get, set and save are synchronized on the backend instance, so their calls
 * do not interleave.
 */
package com.melvavo.config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Discovers the public static config values once, keyed by field name. */
public final class NeoForgeConfigBackend implements MelvaVoConfig.Backend {
    /**
     * Built in the field initializer, so discovery runs once per backend instance, before any get
     * or set.
     */
    private final Map<String, ModConfigSpec.ConfigValue<?>> values = discoverValues();

    @Override
    public synchronized Object get(String key) {
        return value(key).get();
    }

    @Override
    public synchronized void set(String key, Object value) {
        // The cast is unchecked, so the runtime type of value is not compared against the key's
        // declared type here.
        @SuppressWarnings("unchecked")
        ModConfigSpec.ConfigValue<Object> configValue = (ModConfigSpec.ConfigValue<Object>) value(key);
        configValue.set(value);
    }

    @Override
    public synchronized void save() {
        NeoForgeMelvaVoConfig.SPEC.save();
    }

    private ModConfigSpec.ConfigValue<?> value(String key) {
        ModConfigSpec.ConfigValue<?> value = values.get(key);
        // Unknown keys throw rather than return null; for example, a misspelled key fails with the
        // key quoted in the message.
        if (value == null) throw new IllegalArgumentException("Unknown MelvaVo config key: " + key);
        return value;
    }

    private static Map<String, ModConfigSpec.ConfigValue<?>> discoverValues() {
        Map<String, ModConfigSpec.ConfigValue<?>> discovered = new HashMap<>();
        // getFields returns only public fields, inherited ones included. Instance fields and
        // fields whose declared type is not a ConfigValue subtype are skipped.
        for (Field field : NeoForgeMelvaVoConfig.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())
                    || !ModConfigSpec.ConfigValue.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                Object raw = field.get(null);
                // The instanceof re-check also drops fields that are still null when read.
                if (raw instanceof ModConfigSpec.ConfigValue<?> configValue) {
                    discovered.put(field.getName(), configValue);
                }
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException("Cannot access NeoForge MelvaVo config field: "
                        + field.getName(), exception);
            }
        }
        // Map.copyOf yields an unmodifiable map; it rejects null values, but those were already
        // filtered out above.
        return Map.copyOf(discovered);
    }
}
