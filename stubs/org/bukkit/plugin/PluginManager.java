// Stand-in for Bukkit's PluginManager: @EventHandler methods run by priority; enabling and disabling plug-ins.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler info) {}

    private final List<Handler> handlers = new ArrayList<>();
    private final BukkitScheduler scheduler;

    public PluginManager(BukkitScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Public methods only; Bukkit also registers non-public annotated methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info != null) handlers.add(new Handler(plugin, listener, m, info));
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    public void callEvent(Event event) {
        for (Handler h : List.copyOf(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event) || h.info().ignoreCancelled() && event.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException e) {
                // A failing handler stops the event here, unlike Bukkit, which logs the error and
                // goes on to later handlers.
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
            }
        }
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    /** Pending asynchronous tasks finish first; then onDisable, then the plug-in's listeners and tasks are dropped. */
    public void disablePlugin(JavaPlugin plugin) {
        scheduler.awaitAsync();
        plugin.setEnabled(false);
        handlers.removeIf(h -> h.plugin() == plugin);
        scheduler.cancelTasks(plugin);
    }
}
