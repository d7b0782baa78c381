package org.jaltavia.webrtc.sdk;

/**
 * Start and Stop are static natives, so any instance controls the same native state.
 */
public class VloudSniffer {


    private String nativeUrl;
    public VloudSniffer(String url){
        nativeUrl = url;
    }

    public void Start(){
        nativeStart(nativeUrl);
    }
    public void Stop(){
        nativeStop();
    }

    private static native void nativeStart(String url);
    private static native void nativeStop();
}
