// Stand-in for com.baijiayun.VideoDecoderFactory (the maker's WebRTC fork): a type handed to native.
package com.baijiayun;

public interface VideoDecoderFactory {
}
