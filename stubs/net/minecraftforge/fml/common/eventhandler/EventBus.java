// Stand-in for the host (Forge for Minecraft 1.12.2), not part of the mod.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers posted events to subscribers. Registering an object subscribes its instance
 * {@link SubscribeEvent} methods, registering a class its static ones.
 */
public class EventBus {

    private static final class Listener {
        final Object owner;
        final Object receiver;
        final Method method;
        final Class<?> eventType;

        Listener(Object owner, Object receiver, Method method, Class<?> eventType) {
            this.owner = owner;
            this.receiver = receiver;
            this.method = method;
            this.eventType = eventType;
        }
    }

    private final List<Listener> listeners = new ArrayList<>();

    /** Subscribes {@code target}; a target that is already registered adds nothing. */
    public synchronized void register(Object target) {
        for (Listener l : listeners) {
            if (l.owner == target) return;
        }
        boolean isClass = target instanceof Class;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class)) continue;
            if (Modifier.isStatic(method.getModifiers()) != isClass) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Subscriber " + method + " must take exactly one Event parameter");
            }
            method.setAccessible(true);
            listeners.add(new Listener(target, isClass ? null : target, method, params[0]));
        }
    }

    public synchronized void unregister(Object target) {
        listeners.removeIf(l -> l.owner == target);
    }

    /** Calls every subscriber whose parameter type accepts {@code event}, in registration order. */
    public void post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        for (Listener l : snapshot) {
            if (!l.eventType.isInstance(event)) continue;
            try {
                l.method.invoke(l.receiver, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
