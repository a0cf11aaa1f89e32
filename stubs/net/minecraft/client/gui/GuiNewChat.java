// Stand-in for the host (Minecraft 1.12.2), not part of the mod.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.text.ITextComponent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The chat panel: keeps the last 100 lines and logs each printed line. */
public class GuiNewChat {

    private static final Logger LOG = LogManager.getLogger("Minecraft");

    private final List<ITextComponent> lines = new ArrayList<>();
    private final List<Integer> ids = new ArrayList<>();

    /** Prints a chat line; a non-zero id first removes earlier lines with the same id. */
    public synchronized void func_146234_a(ITextComponent component, int id) {
        if (id != 0) {
            for (int i = ids.size() - 1; i >= 0; i--) {
                if (ids.get(i) == id) {
                    ids.remove(i);
                    lines.remove(i);
                }
            }
        }
        lines.add(component);
        ids.add(id);
        while (lines.size() > 100) {
            lines.remove(0);
            ids.remove(0);
        }
        LOG.info("[CHAT] {}", component.func_150260_c().replace("\r", "\\r").replace("\n", "\\n"));
    }

    /** The plain text of the lines shown, oldest first. */
    public synchronized List<String> getLines() {
        List<String> out = new ArrayList<>();
        for (ITextComponent line : lines) {
            out.add(line.func_150260_c());
        }
        return out;
    }
}
