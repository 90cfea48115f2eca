// Stand-in for Minecraft's CrashReportCategory: a titled list of name: value details in a crash report.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class CrashReportCategory {
    private final String title;
    private final List<String[]> entries = new ArrayList<>();

    public CrashReportCategory(String title) {
        this.title = title;
    }

    public CrashReportCategory setDetail(String name, Object value) {
        entries.add(new String[] {name, String.valueOf(value)});
        return this;
    }

    public void getDetails(StringBuilder builder) {
        builder.append("-- ").append(title).append(" --\nDetails:");
        for (String[] entry : entries) {
            builder.append("\n\t").append(entry[0]).append(": ").append(entry[1]);
        }
    }
}
