/*
 * Stores a URL for Start to pass to a static native start call; Stop calls the static native stop
 * without it.
 */
package org.jaltavia.webrtc.sdk;

public class VloudSniffer {


    private String url;
    public VloudSniffer(String url){
        this.url = url;
    }

    public void Start(){
        nativeStart(url);
    }
    public void Stop(){
        nativeStop();
    }

    private static native void nativeStart(String url);
    private static native void nativeStop();
}
