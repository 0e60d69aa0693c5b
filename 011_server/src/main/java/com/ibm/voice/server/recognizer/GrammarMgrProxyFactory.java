package com.ibm.voice.server.recognizer;

/**
 * Used to instantiate the singleton GrammarMgrProxy on demand.
 */
final class GrammarMgrProxyFactory {
    static volatile GrammarMgrProxy GMPROXY = null;

    /**
     * The second null check under the class lock stops two racing threads from both creating a
     * proxy.
     */
    static GrammarMgrProxy getInstance() {
        if (GMPROXY == null) {
            synchronized (GrammarMgrProxyFactory.class) {
                if (GMPROXY == null) {
                    GMPROXY = new GrammarMgrProxy();
                }
            }
        }
        return GMPROXY;
    }

    /**
     * Drops the singleton so that the next getInstance creates a new one.
     */
    static void reset() {
        GMPROXY = null;
    }
}
