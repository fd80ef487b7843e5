/*
 * Callback interface reporting completion with a sender, an integer result code and an untyped
 * parameter.
 */
package com.obrorex.util;

public interface GeneralOnDone {

    void onDone(Object sender, int resultCode, Object param);
}
