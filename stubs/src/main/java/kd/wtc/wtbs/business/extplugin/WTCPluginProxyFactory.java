/* Stand-in for the extension-plugin proxy factory (working replacement: runs the plugins registered for an extension point; none by default). */
package kd.wtc.wtbs.business.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Extension points by name. A caller (test, example) registers plugin instances with
 * {@link #register}; {@link #create} gives a proxy that runs a call against each of them.
 */
public final class WTCPluginProxyFactory {

    private static final Map<String, List<Object>> PLUGINS = new ConcurrentHashMap<>();

    private WTCPluginProxyFactory() {
    }

    /** A proxy over the plugins of {@code extPointName} that implement {@code pluginInterface}. */
    public static <T> PluginProxy<T> create(Class<T> pluginInterface, String extPointName) {
        return new PluginProxy<>(pluginInterface, extPointName);
    }

    /** Registers a plugin for an extension point (stand-in hook). */
    public static <T> void register(String extPointName, T plugin) {
        if (extPointName != null && plugin != null) {
            PLUGINS.computeIfAbsent(extPointName, k -> new CopyOnWriteArrayList<>()).add(plugin);
        }
    }

    /** Removes every registered plugin (stand-in hook). */
    public static void clear() {
        PLUGINS.clear();
    }

    /**
     * Runs calls against the plugins of one extension point.
     */
    public static final class PluginProxy<T> {

        private final Class<T> pluginInterface;

        private final String extPointName;

        private PluginProxy(Class<T> pluginInterface, String extPointName) {
            this.pluginInterface = pluginInterface;
            this.extPointName = extPointName;
        }

        /** The registered plugins of this extension point, in registration order. */
        public List<T> getPlugins() {
            List<T> result = new ArrayList<>();
            for (Object plugin : PLUGINS.getOrDefault(extPointName, new ArrayList<>())) {
                if (pluginInterface.isInstance(plugin)) {
                    result.add(pluginInterface.cast(plugin));
                }
            }
            return result;
        }

        /** Calls {@code call} with each registered plugin; does nothing when none is registered. */
        public void invokeReplace(Consumer<T> call) {
            for (T plugin : getPlugins()) {
                call.accept(plugin);
            }
        }
    }
}
