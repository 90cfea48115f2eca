// Stand-in for Minecraft's ReportType: the kind of a saved report and the header line written above it.
package net.minecraft.util;

public record ReportType(String header) {
    public static final ReportType CRASH = new ReportType("Minecraft Crash Report");

    public void appendHeader(StringBuilder builder) {
        builder.append("---- ").append(header).append(" ----\n");
    }
}
