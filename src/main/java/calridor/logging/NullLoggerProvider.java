/*
 * Supplies one shared logger that discards every message and reports itself disabled; this is
 * LoggerFactory's default provider.
 */
package calridor.logging;

public class NullLoggerProvider implements LoggerProvider {
    static Logger nullLogger = new Logger() {

		public void info(String string) {
		}
		
		public void info(String string, Throwable t) {
		}

		@Override
		public boolean isEnabled() {
			// Returning false lets callers skip building message strings.
			return false;
		}

		public void error(String string) {
		}
		
		public void error(String string, Throwable t) {
		}
		public void warn(String string) {
		}

		@Override
		public void debug(String string) {
		}
	};

	@Override
	public Logger getLogger(String name) {
		// Every name gets this same instance.
		return nullLogger;
	}

}
