// Stand-in for Minecraft's in-game Gui: the chat and the action-bar message.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/**
 * setOverlayMessage lacks vanilla's animate flag and prints to stdout.
 */
public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;

    public ChatComponent getChat() {
        return chat;
    }

    public void setOverlayMessage(Component message) {
        overlayMessage = message;
        System.out.println("[ACTION BAR] " + message.getString());
    }

    public Component getOverlayMessage() {
        return overlayMessage;
    }
}
