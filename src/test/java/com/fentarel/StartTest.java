/*
 * Checks start-up and shutdown. Enabling writes config.yml, and stopping saves shops to
 * chestshops.yml. A server without an economy leaves the plug-in disabled, so cs is unknown. cs
 * and cs help message players but not the console.
 */
package com.fentarel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {
    @Test
    void enablesFromPluginYmlWritesConfigAndSavesOnStop() throws Exception {
        assertInstanceOf(FentaRel.class, server.getPlugin());
        assertTrue(server.getPlugin().isEnabled());
        assertTrue(new File(dir, "plugins/FentaRel/config.yml").isFile());
        shop(0, Material.CHEST, "50");
        server.stop();
        assertTrue(Files.readString(new File(dir, "plugins/FentaRel/chestshops.yml").toPath()).contains("buyPrice: 50.0"));
    }

    @Test
    void withoutAnEconomyThePluginDisablesItself() {
        Server bare = new Server(new File(dir, "bare"), null);
        bare.start();
        assertFalse(bare.getPlugin().isEnabled());
        Player p = bare.join("Carol");
        bare.dispatch(p, "cs");
        assertEquals(List.of("Unknown command."), p.messages);
    }

    @Test
    void csAndCsHelpSendTheHelpToPlayersOnly() {
        server.dispatch(alice, "cs");
        server.dispatch(alice, "cs HELP");
        // Two listings give 20 messages, ten each, so the second starts at index 10. "HELP" in
        // capitals shows that the subcommand is matched without regard to case.
        assertEquals(20, alice.messages.size());
        assertEquals("§8[§eUShop§8] §eChestShop Commands:", alice.messages.get(10));
        List<String> console = new ArrayList<>();
        server.dispatch(console::add, "cs help");
        assertEquals(List.of(), console);
    }
}
