/*
 * Hands out loggers by name from a provider, caching each so repeated lookups for a name return
 * the same instance.
 */
package calridor.logging;

import java.util.Map;
import java.util.TreeMap;

public class LoggerFactory {
    static LoggerProvider provider = new NullLoggerProvider();
    static Map<String,Logger> loggers = new TreeMap<String,Logger>();

    public static Logger getLogger(String name) {
        Logger logger = loggers.get(name);
        if (logger == null) {
            // The provider is asked only once per name.
            logger = provider.getLogger(name);
            loggers.put(name, logger);
        }
        return logger;
    }
}
