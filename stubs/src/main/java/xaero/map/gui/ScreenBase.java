// Stand-in for Xaero's ScreenBase: a screen that remembers the screen it was opened from and returns to it.
package xaero.map.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ScreenBase extends Screen {
    public Screen parent;

    protected ScreenBase(Screen parent, Component title) {
        super(title);
        this.parent = parent;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
