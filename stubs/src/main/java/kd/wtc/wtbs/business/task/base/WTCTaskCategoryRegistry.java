/* Stand-in for the task framework's category registration (working replacement: reads the classpath resource wtctask.properties). */
package kd.wtc.wtbs.business.task.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import kd.bos.exception.KDBizException;

/**
 * Which classes and entities serve a task category. The classes come from the resource
 * {@code wtctask.properties} ({@code <category>.processor}, {@code <category>.shardingtask}); the
 * entities follow the naming {@code <category>task}, {@code <category>subtask} and
 * {@code <category>taskdetail}.
 */
public final class WTCTaskCategoryRegistry {

    /** Classpath resource holding the registrations. */
    public static final String RESOURCE = "wtctask.properties";

    /** Details per sub-task. */
    public static final int SHARD_SIZE = 1000;

    private static volatile Properties props;

    private WTCTaskCategoryRegistry() {
    }

    /** The registered value of {@code <category>.<key>}, or null. */
    public static String get(String category, String key) {
        String value = load().getProperty(category + "." + key);
        return value == null ? null : value.trim();
    }

    /** Every category the resource names, sorted. */
    public static List<String> categories() {
        TreeSet<String> result = new TreeSet<>();
        for (String key : load().stringPropertyNames()) {
            int dot = key.lastIndexOf('.');
            if (dot > 0) {
                result.add(key.substring(0, dot));
            }
        }
        return new ArrayList<>(result);
    }

    /** Class name of the category's {@code TaskFormProcessorService}; fails when none is registered. */
    public static String processorClass(String category) {
        return required(category, "processor");
    }

    /** Class name of the category's sharding task; fails when none is registered. */
    public static String shardingTaskClass(String category) {
        return required(category, "shardingtask");
    }

    public static String taskEntity(String category) {
        return category + "task";
    }

    public static String subTaskEntity(String category) {
        return category + "subtask";
    }

    public static String detailEntity(String category) {
        return category + "taskdetail";
    }

    /** Creates an instance of a registered class through its public no-arg constructor. */
    public static <T> T newInstance(String className, Class<T> type) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> clazz = Class.forName(className, true,
                    loader == null ? WTCTaskCategoryRegistry.class.getClassLoader() : loader);
            return type.cast(clazz.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException("Cannot create task class " + className + ": " + e, e);
        }
    }

    private static String required(String category, String key) {
        String value = get(category, key);
        if (value == null || value.isEmpty()) {
            throw new KDBizException("No " + key + " registered for task category " + category + " in " + RESOURCE);
        }
        return value;
    }

    private static Properties load() {
        Properties p = props;
        if (p == null) {
            synchronized (WTCTaskCategoryRegistry.class) {
                p = props;
                if (p == null) {
                    p = new Properties();
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    if (loader == null) {
                        loader = WTCTaskCategoryRegistry.class.getClassLoader();
                    }
                    try (InputStream in = loader.getResourceAsStream(RESOURCE)) {
                        if (in != null) {
                            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                        }
                    } catch (IOException e) {
                        throw new KDBizException("Cannot read " + RESOURCE + ": " + e, e);
                    }
                    props = p;
                }
            }
        }
        return p;
    }
}
