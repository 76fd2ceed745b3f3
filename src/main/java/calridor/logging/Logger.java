/*
 * Defines the logging calls: info, error and warn messages (some with a throwable), debug, and an
 * enabled check.
 */
package calridor.logging;

public interface Logger {
	public void info(String string);
	public void info(String string, Throwable t);
	public boolean isEnabled();
	public void error(String string);
	public void error(String string, Throwable t);
	public void warn(String string);
	public void debug(String string);
}
