/*
 * Two-method contract for setting beauty and whiteness strength as floats.
 */
package org.jaltavia.sdk;

public interface BRTCBeautyManager {
    void setBeautyLevel(float beautyLevel);
    void setWhitenessLevel(float whitenessLevel);
}
