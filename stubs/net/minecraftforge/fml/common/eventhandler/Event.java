// Stand-in for the host (Forge for Minecraft 1.12.2), not part of the mod.
package net.minecraftforge.fml.common.eventhandler;

/** Base class of everything posted on an {@link EventBus}. */
public class Event {
}
