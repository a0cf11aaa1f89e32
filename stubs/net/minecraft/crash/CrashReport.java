// Stand-in for the host (Minecraft 1.12.2), not part of the mod.
package net.minecraft.crash;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.ReportedException;

/** A crash: a title, the throwable that caused it and categories of details. */
public class CrashReport {

    private final String title;
    private final Throwable cause;
    private final List<CrashReportCategory> categories = new ArrayList<>();

    public CrashReport(String title, Throwable cause) {
        this.title = title;
        this.cause = cause;
    }

    /** Makes a report; a {@link ReportedException} keeps its own report. */
    public static CrashReport func_85055_a(Throwable cause, String title) {
        if (cause instanceof ReportedException) {
            return ((ReportedException) cause).getCrashReport();
        }
        return new CrashReport(title, cause);
    }

    /** Adds a new category and returns it. */
    public CrashReportCategory func_85058_a(String name) {
        CrashReportCategory category = new CrashReportCategory(name);
        categories.add(category);
        return category;
    }

    public String getTitle() {
        return title;
    }

    public Throwable getCause() {
        return cause;
    }

    /** The full text: title, the throwable's stack trace, then every category. */
    public String getCompleteReport() {
        StringWriter stack = new StringWriter();
        cause.printStackTrace(new PrintWriter(stack));
        StringBuilder sb = new StringBuilder("---- Minecraft Crash Report ----\n");
        sb.append("Description: ").append(title).append("\n\n").append(stack).append('\n');
        sb.append("A detailed walkthrough of the error, its code path and all known details is as follows:\n");
        sb.append("---------------------------------------------------------------------------------------\n\n");
        for (CrashReportCategory category : categories) {
            category.appendTo(sb);
            sb.append('\n');
        }
        return sb.toString();
    }
}
