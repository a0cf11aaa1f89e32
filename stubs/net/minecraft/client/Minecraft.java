// Stand-in for the host (Minecraft 1.12.2 with Forge), not part of the mod: a minimal client whose
// main loop opens a GLFW window, loads one @Mod class and renders GUI screens into the main framebuffer.
package net.minecraft.client;

import static org.lwjgl.glfw.GLFW.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.crash.CrashReport;
import net.minecraft.util.ReportedException;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.Callbacks;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.system.MemoryUtil;

public class Minecraft {

    private static final Logger LOG = LogManager.getLogger("Minecraft");
    private static volatile Minecraft instance;

    /** Game directory. */
    public final File field_71412_D;
    /** In-game GUI (holds the chat). */
    public final GuiIngame field_71456_v = new GuiIngame();
    /** Game settings. */
    public final GameSettings field_71474_y = new GameSettings();
    /** Current screen, or null. */
    public volatile GuiScreen field_71462_r;
    /** Display size in pixels. */
    public int field_71443_c;
    public int field_71440_d;
    /** Skip world rendering this frame. */
    public volatile boolean field_71454_w;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final long startNanos = System.nanoTime();
    private Thread thread;
    private Throwable startupFailure;
    private volatile boolean stopRequested;
    private long window;
    private Framebuffer framebuffer;
    private float partialTicks;
    private long lastFrameEnd;

    private Minecraft(File gameDir) {
        this.field_71412_D = gameDir;
    }

    /**
     * Starts the client thread: window, GL context, main framebuffer and input, then loads
     * {@code modClass} (pre-init, then init). Returns once the mod's init handlers have run;
     * throws what made the start fail.
     */
    public static Minecraft launch(File gameDir, Class<?> modClass) {
        if (instance != null && instance.thread.isAlive()) {
            throw new IllegalStateException("A client is already running");
        }
        gameDir.mkdirs();
        Minecraft mc = new Minecraft(gameDir);
        instance = mc;
        mc.thread = new Thread(() -> mc.run(modClass), "Client thread");
        mc.thread.start();
        try {
            mc.started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while the client was starting", e);
        }
        Throwable t = mc.startupFailure;
        if (t != null) mc.join();
        if (t instanceof RuntimeException) throw (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        if (t != null) throw new IllegalStateException("Client startup failed", t);
        return mc;
    }

    /** Asks the main loop to end after the current frame. */
    public void stop() {
        stopRequested = true;
    }

    /** Waits for the client thread to finish. */
    public void join() {
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The running client. */
    public static Minecraft func_71410_x() {
        return instance;
    }

    /** True on the client thread. */
    public boolean func_152345_ab() {
        return Thread.currentThread() == thread;
    }

    /** Runs the task now on the client thread, else queues it for the main loop. */
    public void func_152344_a(Runnable task) {
        // The real client returns a ListenableFuture from this method; this stub returns nothing,
        // so callers here cannot wait on the task.
        if (func_152345_ab()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** The main framebuffer everything is drawn into. */
    public Framebuffer func_147110_a() {
        return framebuffer;
    }

    /** How far the current frame is between two game ticks, in [0, 1). */
    public float func_193989_ak() {
        return partialTicks;
    }

    /** Closes the current screen and displays {@code screen} (null: none). */
    public void func_147108_a(GuiScreen screen) {
        // Passing null always leaves no screen here, unlike the real client, which shows the main
        // menu instead when no world is loaded.
        if (field_71462_r != null) {
            field_71462_r.func_146281_b();
        }
        field_71462_r = screen;
        if (screen != null) {
            ScaledResolution res = new ScaledResolution(this);
            screen.field_146297_k = this;
            screen.field_146294_l = res.func_78326_a();
            screen.field_146295_m = res.func_78328_b();
            screen.func_73866_w_();
        }
    }

    private void run(Class<?> modClass) {
        try {
            createWindow();
            loadMod(modClass);
        } catch (Throwable t) {
            startupFailure = t instanceof InvocationTargetException ? t.getCause() : t;
            LOG.fatal("Client startup failed", startupFailure);
            destroyWindow();
            started.countDown();
            return;
        }
        started.countDown();
        try {
            while (!stopRequested && !glfwWindowShouldClose(window)) {
                runFrame();
            }
        } catch (Throwable t) {
            CrashReport report = t instanceof ReportedException
                    ? ((ReportedException) t).getCrashReport()
                    : CrashReport.func_85055_a(t, "Unexpected error");
            String text = report.getCompleteReport();
            System.err.println(text);
            LOG.fatal("Game crashed!\n{}", text);
        } finally {
            destroyWindow();
        }
    }

    private void createWindow() {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!glfwInit()) throw new IllegalStateException("Unable to initialise GLFW");
        glfwDefaultWindowHints();
        glfwWindowHint(GLFW_RESIZABLE, GLFW_FALSE);
        window = glfwCreateWindow(1280, 720, "Minecraft 1.12.2", MemoryUtil.NULL, MemoryUtil.NULL);
        if (window == MemoryUtil.NULL) throw new IllegalStateException("Unable to create the window");
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
        Display.setVSyncEnabled(field_71474_y.field_74352_v);
        int[] w = new int[1], h = new int[1];
        glfwGetFramebufferSize(window, w, h);
        field_71443_c = w[0];
        field_71440_d = h[0];
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glAlphaFunc(GL11.GL_GREATER, 0.1f);
        framebuffer = new Framebuffer(field_71443_c, field_71440_d, true);
        Keyboard.create(window);
        Mouse.create(window);
        LOG.info("LWJGL {}, GL {} ({})", org.lwjgl.Version.getVersion(),
                GL11.glGetString(GL11.GL_VERSION), GL11.glGetString(GL11.GL_RENDERER));
    }

    private void loadMod(Class<?> modClass) throws Exception {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass.getName() + " has no @Mod annotation");
        LOG.info("Loading mod {} ({} {})", mod.modid(), mod.name(), mod.version());
        Object modInstance = modClass.getDeclaredConstructor().newInstance();
        Object[] events = {new FMLPreInitializationEvent(LogManager.getLogger(mod.modid()), Side.CLIENT),
            new FMLInitializationEvent()};
        for (Object event : events) {
            for (Method m : modClass.getMethods()) {
                Class<?>[] params = m.getParameterTypes();
                if (m.isAnnotationPresent(Mod.EventHandler.class) && params.length == 1 && params[0] == event.getClass()) {
                    m.invoke(modInstance, event);
                }
            }
        }
    }

    private void runFrame() throws Exception {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (Throwable t) {
                LOG.fatal("Error executing task", t);
            }
        }

        glfwPollEvents();
        Keyboard.poll();
        GuiScreen screen = field_71462_r;
        if (screen != null) {
            screen.func_146269_k();
        } else {
            // Nobody else consumes input while no screen is open.
            while (Mouse.next()) { }
            while (Keyboard.next()) { }
        }

        partialTicks = ((System.nanoTime() - startNanos) % 50_000_000L) / 50_000_000f;
        ScaledResolution res = new ScaledResolution(this);
        framebuffer.func_147610_a(true);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(0, res.func_78326_a(), res.func_78328_b(), 0, 1000, 3000);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glTranslatef(0, 0, -2000);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_ALPHA_TEST);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        GL11.glColor4f(1, 1, 1, 1);

        // Only RenderTickEvent is posted; the real client also posts ClientTickEvent around its
        // 20-per-second game ticks, which never runs here.
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTicks));
        if (!field_71454_w) {
            // The dark clear colour stands for the world.
            GL11.glClearColor(0.08f, 0.10f, 0.14f, 1f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            screen = field_71462_r;
            if (screen != null) {
                int mouseX = Mouse.getX() * res.func_78326_a() / field_71443_c;
                int mouseY = res.func_78328_b() - Mouse.getY() * res.func_78328_b() / field_71440_d - 1;
                ForgeHooksClient.drawScreen(screen, mouseX, mouseY, partialTicks);
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTicks));

        framebuffer.func_147609_e();
        framebuffer.blitToScreen(field_71443_c, field_71440_d);
        glfwSwapBuffers(window);
        limitFrameRate();
    }

    private void limitFrameRate() throws InterruptedException {
        // This stub always uses the settings limit, whereas the real client caps menus at 30
        // frames per second while no world is loaded; as in the real client, 260 or more means no
        // limit.
        int limit = field_71474_y.field_74350_i;
        if (limit > 0 && limit < 260) {
            long frameNanos = 1_000_000_000L / limit;
            long wait = lastFrameEnd + frameNanos - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        lastFrameEnd = System.nanoTime();
    }

    private void destroyWindow() {
        if (window != MemoryUtil.NULL) {
            Callbacks.glfwFreeCallbacks(window);
            glfwDestroyWindow(window);
            window = MemoryUtil.NULL;
        }
        GL.setCapabilities(null);
        glfwTerminate();
        GLFWErrorCallback previous = glfwSetErrorCallback(null);
        if (previous != null) previous.free();
    }
}
