// Stand-in for the host (Minecraft 1.12.2), not part of the mod.
package net.minecraft.crash;

import java.util.ArrayList;
import java.util.List;

/** A named section of a crash report holding name/value details. */
public class CrashReportCategory {

    private final String name;
    private final List<String[]> details = new ArrayList<>();

    public CrashReportCategory(String name) {
        this.name = name;
    }

    /** Adds a detail; its value is computed now, a failure is recorded in its place. */
    public void func_189529_a(String detailName, ICrashReportDetail<String> detail) {
        String value;
        try {
            value = String.valueOf(detail.call());
        } catch (Throwable t) {
            value = "~~ERROR~~ " + t.getClass().getSimpleName() + ": " + t.getMessage();
        }
        details.add(new String[] {detailName, value});
    }

    void appendTo(StringBuilder sb) {
        sb.append("-- ").append(name).append(" --\nDetails:\n");
        for (String[] d : details) {
            sb.append('\t').append(d[0]).append(": ").append(d[1]).append('\n');
        }
    }
}
