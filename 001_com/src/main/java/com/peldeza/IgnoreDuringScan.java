/*
 * Marker annotation named as the exclude filter of the application's component scan.
 */
package com.peldeza;

public @interface IgnoreDuringScan {
}
