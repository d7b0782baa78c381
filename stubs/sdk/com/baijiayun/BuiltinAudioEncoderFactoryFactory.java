// Stand-in for com.baijiayun.BuiltinAudioEncoderFactoryFactory (the maker's WebRTC fork). Plain:
// the engine stand-in has no native codec factory.
package com.baijiayun;

public class BuiltinAudioEncoderFactoryFactory {
    public long createNativeAudioEncoderFactory() {
        return 0;
    }
}
