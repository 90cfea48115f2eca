// Stand-in for Minecraft's KeyboardHandler: holds the clipboard text (a headless run has no system clipboard).
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
    }

    public String getClipboard() {
        return clipboard;
    }
}
