/*
 * Registers TerrainRestoreManager's server-tick handler on the Forge event bus when constructed,
 * so the manager sees every server tick event.
 */
package com.example;

import com.example.entity.TerrainRestoreManager;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

@Mod(ExampleMod.MODID)
public class ExampleMod {

    public static final String MODID = "examplemod";

    public ExampleMod() {
        MinecraftForge.EVENT_BUS.addListener(TerrainRestoreManager::onServerTick);
    }
}
