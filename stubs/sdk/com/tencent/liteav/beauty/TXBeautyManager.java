// Stand-in for the TRTC SDK's beauty manager: takes the style and levels it is given; the
// synthetic frames are plain colour, so nothing is applied to them.
package com.tencent.liteav.beauty;

public class TXBeautyManager {
    public void setBeautyStyle(int beautyStyle) {
    }

    public void setBeautyLevel(float beautyLevel) {
    }

    public void setWhitenessLevel(float whitenessLevel) {
    }
}
