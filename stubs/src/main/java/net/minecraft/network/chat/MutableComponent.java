// Stand-in for Minecraft 1.21.1 (Mojang name MutableComponent; intermediary twin class_5250): only what MelvaVo calls.
package net.minecraft.network.chat;

import java.util.Objects;

/**
 * This component has no style and no siblings, so equality and the hash depend on the text alone,
 * unlike the game's component.
 */
public final class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = Objects.requireNonNull(text, "text");
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component && text.equals(component.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return "literal{" + text + "}";
    }
}
