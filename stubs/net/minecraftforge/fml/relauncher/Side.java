// Stand-in for the host (Forge for Minecraft 1.12.2), not part of the mod.
package net.minecraftforge.fml.relauncher;

/** The side a mod is loaded on. */
public enum Side {
    CLIENT,
    SERVER
}
