// Stand-in for Minecraft's ChatComponent: the chat messages, kept and logged as "[CHAT] text" as vanilla logs them.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
        System.out.println("[CHAT] " + message.getString());
    }

    /** Every message received, oldest first. */
    public List<Component> getMessages() {
        return List.copyOf(messages);
    }
}
