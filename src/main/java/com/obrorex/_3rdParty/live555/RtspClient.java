/*
 * Exposes one static native call that starts an RTSP client for a URL.
 */
package com.obrorex._3rdParty.live555;

public class RtspClient {

    public static native void start(String url);
}
