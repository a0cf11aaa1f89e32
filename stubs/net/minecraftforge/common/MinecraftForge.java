// Stand-in for the host (Forge for Minecraft 1.12.2), not part of the mod.
package net.minecraftforge.common;

import net.minecraftforge.fml.common.eventhandler.EventBus;

public class MinecraftForge {

    /** The bus that carries game events such as render ticks. */
    public static final EventBus EVENT_BUS = new EventBus();
}
