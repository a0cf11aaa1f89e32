// Stand-in for the host (Forge for Minecraft 1.12.2), not part of the mod.
package net.minecraftforge.fml.common.event;

import net.minecraftforge.fml.relauncher.Side;

import org.apache.logging.log4j.Logger;

/** First lifecycle event a mod receives. */
public class FMLPreInitializationEvent {

    private final Logger modLog;
    private final Side side;

    public FMLPreInitializationEvent(Logger modLog, Side side) {
        this.modLog = modLog;
        this.side = side;
    }

    /** A logger named after the mod id. */
    public Logger getModLog() {
        return modLog;
    }

    public Side getSide() {
        return side;
    }
}
