// Stand-in for Minecraft's CrashReport: a title, the cause and named categories of details, as text.
package net.minecraft;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class CrashReport {
    private final String title;
    private final Throwable exception;
    private final List<CrashReportCategory> details = new ArrayList<>();

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public CrashReportCategory addCategory(String name) {
        CrashReportCategory category = new CrashReportCategory(name);
        details.add(category);
        return category;
    }

    public String getFriendlyReport() {
        StringBuilder text = new StringBuilder("---- Minecraft Crash Report ----\n\nDescription: ").append(title).append("\n\n");
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        text.append(trace).append("\n");
        for (CrashReportCategory category : details) {
            category.getDetails(text);
            text.append("\n");
        }
        return text.toString();
    }
}
