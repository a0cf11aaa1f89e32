// Stand-in for the host (Minecraft 1.12.2), not part of the mod.
package net.minecraft.util;

import net.minecraft.crash.CrashReport;

/** Carries a crash report up to the client's main loop, which prints it and stops. */
public class ReportedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final CrashReport report;

    public ReportedException(CrashReport report) {
        super(report.getTitle(), report.getCause());
        this.report = report;
    }

    public CrashReport getCrashReport() {
        return report;
    }
}
