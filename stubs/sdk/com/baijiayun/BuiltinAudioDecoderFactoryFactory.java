// Stand-in for com.baijiayun.BuiltinAudioDecoderFactoryFactory (the maker's WebRTC fork). Plain:
// the engine stand-in has no native codec factory.
package com.baijiayun;

public class BuiltinAudioDecoderFactoryFactory {
    public long createNativeAudioDecoderFactory() {
        return 0;
    }
}
