// Stand-in for Minecraft's CrashReport: a title, the cause and named categories of details, as text, saved to a file.
package net.minecraft;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.ReportType;

/**
 * The report text has only the header, description, stack trace and added categories, without
 * vanilla's time line, detailed walkthrough heading or system details section.
 */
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
        return getFriendlyReport(ReportType.CRASH);
    }

    public String getFriendlyReport(ReportType type) {
        StringBuilder text = new StringBuilder();
        type.appendHeader(text);
        text.append("\nDescription: ").append(title).append("\n\n");
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        text.append(trace).append("\n");
        for (CrashReportCategory category : details) {
            category.getDetails(text);
            text.append("\n");
        }
        return text.toString();
    }

    /** Writes the report (creating the folder); false when it cannot be written. */
    public boolean saveToFile(Path path, ReportType type) {
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, getFriendlyReport(type), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
