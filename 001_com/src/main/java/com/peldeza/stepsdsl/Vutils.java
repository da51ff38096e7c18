/*
 * Formats the time since a System.nanoTime() reading as " [N ms]", truncating 1,999,999 ns to " [1
 * ms]".
 */
package com.peldeza.stepsdsl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Vutils {
    private static final Logger log = LoggerFactory.getLogger(Vutils.class);
    public static String millis(long startTime) {
        return " [" + ((System.nanoTime() - startTime) / 1000L / 1000L) + " ms]";
    }
}
