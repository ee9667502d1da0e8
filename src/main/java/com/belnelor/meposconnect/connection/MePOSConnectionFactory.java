package com.belnelor.meposconnect.connection;

import com.belnelor.meposconnect.MePOSConnectionType;
import com.belnelor.meposconnect.log.JavaLogger;
import com.belnelor.meposconnect.log.MePOSLogger;
import com.belnelor.meposconnect.log.MockLogger;

public abstract class MePOSConnectionFactory {

    /**
     * This will return the proper MePOS Connection Manager, based on the provided type of connection
     * @param type {@link MePOSConnectionType} of connection that this device will use
     * @return the newly created Connection Manager
     */
    public static AbstractConnectionManager getConnectionManagerInstance(MePOSConnectionType type, MePOSLogger logger) {
        // A null type falls back to the plain serial USB connection instead of failing.
        if (type == null) return new MePOSConnectionSerialUsb(logger);
        //noinspection ConstantConditions
        switch (type) {
            case USB:
                return new MePOSConnectionSerialUsb(logger);
            case WIFI:
                return new MePOSConnectionWiFi(logger);
            // Generic variants reuse the same transport class and only carry a different type tag.
            case GENERIC_USB:
                return new MePOSConnectionSerialUsb(logger).asGeneric();
            case GENERIC_WIFI:
                return new MePOSConnectionWiFi(logger).asGeneric();
            // Any value not matched above also gets the mock manager.
            case MOCK:
            default:
                return new MockConnectionManager(logger);
        }
    }

    /**
     * This will return the proper logger, based on the provided type of connection
     * @param type {@link MePOSConnectionType} of connection that this device will use
     * @return the newly created logger
     */
    public static MePOSLogger getLoggerInstance(MePOSConnectionType type, MePOSLogger.LOG_LEVEL minimumLogLevelToShow, MePOSLogger.LoggerListener loggerListener) {
        // Only MOCK gets the mock logger; a null type gets the Java logger, because
        // MOCK.equals(null) is false.
        if (MePOSConnectionType.MOCK.equals(type)) return new MockLogger(minimumLogLevelToShow);
        else return new JavaLogger(minimumLogLevelToShow, loggerListener);
    }

}
