/*
 * Picks where the CEF native files live, hands that directory to CefLifecycle and registers a JVM
 * shutdown hook, but only on the client side. The native directory comes from the jcef.path system
 * property, or else from a browser folder under the game directory split by OS and architecture.
 * CEF itself is started on the first render tick, on a daemon thread, which registers a
 * CefBrowserFactory if initialisation succeeds. From then on, every render tick's START phase
 * pumps that factory's message loop, so the pumping always runs on the render thread.
 */
package gg.selleria.browser;

import gg.selleria.browser.api.IBrowserFactory;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;

// fml entrypoint: lifecycle wiring, background CEF initialisation and the per-frame message pump

@Mod(
    modid = BrowserMod.MOD_ID,
    name = BrowserMod.MOD_NAME,
    version = BrowserMod.VERSION)
public class BrowserMod {

  public static final String MOD_ID = "borealis-browser";
  public static final String MOD_NAME = "Borealis Browser";
  public static final String VERSION = "1.0.0";

  /**
   * Assigned at the top of preInit, before the side check, so it is set on both sides;
   * BrowserMessageHandler reads it through its own LOG field.
   */
  public static Logger LOG;

  /**
   * Only read and written by onRenderTick, so CEF initialisation is started at most once per
   * instance.
   */
  private boolean cefInitStarted;

  @Mod.EventHandler
  public void preInit(FMLPreInitializationEvent event) {
    LOG = event.getModLog();
    if (event.getSide() != Side.CLIENT) {
      return;
    }

    LOG.info("Borealis Browser is initialising");

    File nativesDir;
    String pathProp = System.getProperty("jcef.path");
    // An empty property counts as unset and falls through to the game-directory default.
    if (pathProp != null && !pathProp.isEmpty()) {
      nativesDir = new File(pathProp);
    } else {
      File browserBase = new File(Minecraft.func_71410_x().field_71412_D, "browser");
      String os = PlatformUtil.getOsName();
      String arch = PlatformUtil.getArchName();
      // If either name is null, the base folder itself is used, e.g. browser rather than
      // browser/<os>/<arch>.
      nativesDir = (os != null && arch != null)
          ? new File(browserBase, os + "/" + arch)
          : browserBase;
    }
    if (!nativesDir.exists()) {
      nativesDir.mkdirs();
    }
    LOG.info("CEF natives directory: {}", nativesDir.getAbsolutePath());

    CefLifecycle.setNativesDir(nativesDir);
    Runtime.getRuntime().addShutdownHook(new Thread(CefLifecycle::shutdown, "CEF-Shutdown"));
  }

  private static void startCefInit() {
    // A false return or any Throwable is only logged, which leaves IBrowserFactory unset so
    // onRenderTick never pumps a message loop.
    final Thread initThread = new Thread(() -> {
      try {
        if (CefLifecycle.initialize()) {
          IBrowserFactory.setInstance(new CefBrowserFactory());
          LOG.info("Browser factory registered");
        } else {
          LOG.error("Failed to initialize CEF. Browser functionality will be unavailable.");
        }
      } catch (Throwable t) {
        LOG.error("Failed to initialize CEF", t);
      }
    }, "CEF Initialization");
    // As a daemon thread it cannot keep the JVM alive at exit if initialisation is still running.
    initThread.setDaemon(true);
    initThread.start();
  }

  @Mod.EventHandler
  public void init(FMLInitializationEvent event) {
    MinecraftForge.EVENT_BUS.register(this);
  }

  @SubscribeEvent
  public void onRenderTick(TickEvent.RenderTickEvent event) {
    if (event.phase != TickEvent.Phase.START) {
      return;
    }
    if (!cefInitStarted) {
      cefInitStarted = true;
      // glGetString needs a current GL context, which the render thread has here, so the adapter
      // info is captured before CEF starts.
      CefLifecycle.setGlAdapterInfo(GL11.glGetString(GL11.GL_VENDOR), GL11.glGetString(GL11.GL_RENDERER));
      startCefInit();
    }
    // pump the browser message loop every frame once the factory is registered
    IBrowserFactory factory = IBrowserFactory.getInstance();
    if (factory != null) {
      factory.doMessageLoopWork();
    }
  }
}
