// Stand-in for the host (Forge for Minecraft 1.12.2), not part of the mod.
package net.minecraftforge.fml.common.event;

/** Second lifecycle event a mod receives, after pre-initialisation. */
public class FMLInitializationEvent {
}
