// Stand-in for Minecraft 1.21.1 (intermediary name class_124 = Formatting / ChatFormatting): only what MelvaVo calls.
package net.minecraft;

/**
 * Only some of Formatting's constants exist here.
 */
public enum class_124 {
    /** YELLOW */ field_1054(0xFFFF55),
    /** GREEN */ field_1060(0x55FF55),
    /** RED */ field_1061(0xFF5555),
    /** DARK_GRAY */ field_1063(0x555555),
    /** GOLD */ field_1065(0xFFAA00),
    /** BOLD (a modifier, no colour) */ field_1067(null),
    /** WHITE */ field_1068(0xFFFFFF),
    /** AQUA */ field_1075(0x55FFFF),
    /** GRAY */ field_1080(0xAAAAAA);

    private final Integer colorValue;

    class_124(Integer colorValue) {
        this.colorValue = colorValue;
    }

    // host side: the RGB colour, or null for a modifier such as BOLD
    public Integer colorValue() {
        return colorValue;
    }
}
