/*
 * Logger that does nothing: every method, both constructors included, ignores its arguments, so
 * nothing is printed, written or sent to a listener.
 */
package com.belnelor.meposconnect.log;

public class MockLogger extends MePOSLogger {
    public MockLogger() {
    }

    public MockLogger(LOG_LEVEL level) {
    }

    @Override
    public void trace(String log) {
    }

    @Override
    public void debug(String log) {
    }

    @Override
    public void info(String log) {
    }

    @Override
    public void error(String log) {
    }

    @Override
    public void setLoggingLevel(LOG_LEVEL level) {

    }

}
