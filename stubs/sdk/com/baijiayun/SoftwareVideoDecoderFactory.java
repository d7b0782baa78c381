// Stand-in for com.baijiayun.SoftwareVideoDecoderFactory (the maker's WebRTC fork). Plain.
package com.baijiayun;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
}
