/*
 * Supplies a logger for a name; LoggerFactory caches whatever it returns.
 */
package calridor.logging;

public interface LoggerProvider {
	public Logger getLogger(String name);
}
