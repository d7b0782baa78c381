// Stand-in for com.baijiayun.DefaultVideoEncoderFactory (the maker's WebRTC fork). Plain: hardware
// codecs are not modelled.
package com.baijiayun;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
