// Stand-in for com.baijiayun.DefaultVideoDecoderFactory (the maker's WebRTC fork). Plain: hardware
// codecs are not modelled.
package com.baijiayun;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }

    public void setMaxHardwareDecoderLimit(String codecName, int maxInstances) {
    }
}
