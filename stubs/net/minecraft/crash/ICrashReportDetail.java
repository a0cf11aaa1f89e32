// Stand-in for the host (Minecraft 1.12.2), not part of the mod.
package net.minecraft.crash;

import java.util.concurrent.Callable;

/** Lazily computes one detail value of a crash report category. */
public interface ICrashReportDetail<V> extends Callable<V> {
}
