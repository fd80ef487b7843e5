/*
 * Holds one shared constant: the seconds trimmed, set to 1.0.
 */
package com.obrorex.app.omiStudio.ui.moment;

public interface MomentConstants {
    // 剪除的秒數
    static final double CORRUPTION_REMOVE_SECONDS = 1.0;
}
