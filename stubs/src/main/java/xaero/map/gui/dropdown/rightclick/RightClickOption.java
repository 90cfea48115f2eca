// Stand-in for Xaero's RightClickOption: one entry of a right-click menu. Its name is shown through I18n with
// its format arguments (so a literal % is written %%); choosing an active entry runs onAction.
package xaero.map.gui.dropdown.rightclick;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import xaero.map.gui.IRightClickableElement;

public abstract class RightClickOption {
    private final String name;
    private final int index;
    private final IRightClickableElement target;
    private Object[] nameFormatArgs = new Object[0];
    private boolean active = true;

    public RightClickOption(String name, int index, IRightClickableElement target) {
        this.name = name;
        this.index = index;
        this.target = target;
    }

    public abstract void onAction(Screen screen);

    public void onSelected(Screen screen) {
        if (active) {
            onAction(screen);
        }
    }

    public RightClickOption setActive(boolean active) {
        this.active = active;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public RightClickOption setNameFormatArgs(Object... args) {
        this.nameFormatArgs = args;
        return this;
    }

    public String getDisplayName() {
        return I18n.get(name, nameFormatArgs);
    }
}
