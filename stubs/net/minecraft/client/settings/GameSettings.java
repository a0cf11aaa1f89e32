// Stand-in for the host (Minecraft 1.12.2), not part of the mod.
package net.minecraft.client.settings;

/** The options the client uses. */
public class GameSettings {

    /** Vsync on. */
    public boolean field_74352_v = true;
    /** Frame-rate limit; 260 and above means unlimited. */
    public int field_74350_i = 120;
}
