/*
 * Stand-in for com.obnorix.dc.messages.ElDCBaseMessage of the Java DC server library that the
 * signing applet (060_applet) was built with, which can't be had. The DC messages themselves are
 * ObnoRix.Base's (TElDCBaseMessage and its kinds); the applet only takes new IDs from here.
 */
package com.obnorix.dc.messages;

import java.util.UUID;

public class ElDCBaseMessage {

    /** A new random ID (a UUID). */
    public static String generateID() {
        return UUID.randomUUID().toString();
    }
}
