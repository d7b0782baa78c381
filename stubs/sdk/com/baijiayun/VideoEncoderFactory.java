// Stand-in for com.baijiayun.VideoEncoderFactory (the maker's WebRTC fork): a type handed to native.
package com.baijiayun;

public interface VideoEncoderFactory {
}
