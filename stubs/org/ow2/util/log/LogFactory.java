// Stand-in for the maker's logger factory of the same name: gives a Log that writes through log4j.
package org.ow2.util.log;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(type);
    }
}
