// Stand-in for com.baijiayun.SoftwareVideoEncoderFactory (the maker's WebRTC fork). Plain.
package com.baijiayun;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
}
