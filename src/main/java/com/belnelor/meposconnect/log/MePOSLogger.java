/*
 * Abstract logging contract made of per-level methods, a settable threshold, a listener field
 * shared with subclasses, and the ordered level enum whose numbers subclasses compare when
 * filtering.
 */
package com.belnelor.meposconnect.log;

public abstract class MePOSLogger {

    /**
     * Set by subclasses; JavaLogger sends each logged message here when the field is not null.
     */
    protected LoggerListener listener;

    // ************** METHODS **************
    public abstract void trace(String log);

    public abstract void debug(String log);

    public abstract void info(String log);

    public abstract void error(String log);

    public abstract void setLoggingLevel(LOG_LEVEL level);

    // ************** ENUMS **************
    public enum LOG_LEVEL {
        /**
         * Numbers rise with severity, from 0 for trace to 3 for error.
         */
        LEVEL_TRACE(0),
        LEVEL_DEBUG(1),
        LEVEL_INFO(2),
        LEVEL_ERROR(3);

        private int level;

        public int getLevel() {
            return level;
        }

        LOG_LEVEL(int level) {
            this.level = level;
        }
    }

    public interface LoggerListener {
        void logged(String message, LOG_LEVEL level);
    }
}
