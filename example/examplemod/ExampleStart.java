package examplemod;

import gg.selleria.browser.BrowserMod;
import gg.selleria.browser.api.IBrowserFactory;

import java.io.File;

import net.minecraft.client.Minecraft;

/**
 * Starts the stand-in client with the mod in game directory run/, waits for the browser factory and
 * opens an {@link ExampleScreen} on the URL given as the first argument.
 */
public final class ExampleStart {

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "about:blank";
        Minecraft mc = Minecraft.launch(new File("run"), BrowserMod.class);
        Thread opener = new Thread(() -> {
            try {
                while (IBrowserFactory.getInstance() == null || !IBrowserFactory.getInstance().isInitialized()) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                return;
            }
            mc.func_152344_a(() -> mc.func_147108_a(new ExampleScreen(url)));
        }, "Screen opener");
        opener.setDaemon(true);
        opener.start();
        mc.join();
        // Runs the mod's shutdown hook, as the game does when its window closes.
        System.exit(0);
    }
}
