// Stand-in for the host platform: gives loggers; the stand-in's loggers write nothing.
package kd.bos.logging;

public class LogFactory {

    private static final Log NONE = new Log() {
        @Override
        public void info(String message) {
        }

        @Override
        public void warn(String message, Throwable t) {
        }

        @Override
        public void error(Throwable t) {
        }

        @Override
        public void error(String message, Throwable t) {
        }

        @Override
        public void error(String message, Object... args) {
        }
    };

    /**
     * Ignores the type: one shared logger, not the platform's per-class one.
     */
    public static Log getLog(Class<?> type) {
        return NONE;
    }
}
