/*
 * Registers the command tree on a fresh Brigadier dispatcher and runs it from two sources. The
 * console source must get help listing "/melvavo scan" and a syntax error for an unknown
 * subcommand; the player must see operator-only feedback.
 */
package com.melvavo.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvavo.testsupport.TestConfig;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1132;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MelvaVoCommandsTest {
    @TempDir
    Path game;

    @Test
    void helpRunsThroughTheRegisteredTreeAndUnknownCommandsFail() throws Exception {
        // Installs test configuration under the temporary game directory before commands are
        // registered.
        TestConfig.install(game);
        CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
        MelvaVoCommands.register(dispatcher);
        class_1132 server = new class_1132();
        List<String> console = new ArrayList<>();
        // Console feedback is collected into this list so the help text can be checked.
        class_2168 consoleSource = new class_2168(server, null, 4, text -> console.add(text.getString()));

        // execute returns the command's result, which is 1 for help.
        assertEquals(1, dispatcher.execute("melvavo help", consoleSource));
        assertTrue(console.stream().anyMatch(line -> line.contains("/melvavo scan")));

        CommandSyntaxException unknown = assertThrows(CommandSyntaxException.class,
                () -> dispatcher.execute("melvavo nosuch", consoleSource));
        // Brigadier's own message for an argument no branch matches.
        assertTrue(unknown.getMessage().startsWith("Incorrect argument for command"), unknown.getMessage());

        List<String> player = new ArrayList<>();
        // Player feedback arrives through a separate sink set on the server, not through the
        // console lambda.
        server.setPlayerFeedbackSink(text -> player.add(text.getString()));
        class_3222 visitor = new class_3222(server, new GameProfile(UUID.randomUUID(), "Visitor"), 0);
        // The bare command from the visitor returns normally and reports operator-only, while scan
        // is rejected at parse time.
        dispatcher.execute("melvavo", visitor.method_5671());
        assertTrue(player.stream().anyMatch(line -> line.contains("operator-only")));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("melvavo scan", visitor.method_5671()));
    }
}
