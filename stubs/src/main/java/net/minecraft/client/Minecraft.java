// Stand-in for Minecraft 1.21.1 (Mojang name net.minecraft.client.Minecraft = class_310): only what MelvaVo calls.
package net.minecraft.client;

import java.io.File;

import net.minecraft.class_310;
import net.minecraft.class_437;

/** The client under its Mojang name: the same object as class_310, so both names see one client. */
public class Minecraft extends class_310 {
    /** The open screen; always the same as field_1755. */
    public class_437 screen;

    // host side: the launcher creates the one client (in both loaders)
    public Minecraft(File gameDirectory) {
        super(gameDirectory);
    }

    public static Minecraft getInstance() {
        return class_310.method_1551() instanceof Minecraft minecraft ? minecraft : null;
    }

    public void setScreen(class_437 screen) {
        method_1507(screen);
    }

    @Override
    public void method_1507(class_437 screen) {
        super.method_1507(screen);
        this.screen = this.field_1755; // the new screen may itself have opened another one while initialising
    }
}
