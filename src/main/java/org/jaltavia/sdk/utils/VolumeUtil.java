/*
 * Turns blocks of 16-bit PCM into a 0 to 100 loudness level. getVolume finds a block's peak
 * per-frame average amplitude. ComputeLevel carries the running peak in a VolumeState and
 * recomputes the level on every resultLimit-th call.
 */
package org.jaltavia.sdk.utils;

import java.nio.ShortBuffer;

public class VolumeUtil {
    /**
     * Indexed by peak in thousands. permutation gives band b, perSum[b] is band b's first index,
     * and perCount[b] is how many indices the band spans.
     */
    static private short[] permutation = {0,1,2,3,4,4,5,5,5,5,6,6,6,6,6,7,7,7,7,8,8,8,9,9,9,9,9,9,9,9,9,9,10 };
    static private int[] perCount = {1,1,1,1,2,4,5,4,3,10,1};
    static private int[] perSum = {0,1,2,3,4,6,10,15,19,22,32};

    /**
     * Averages absolute samples across each frame's channels and returns the largest average, e.g.
     * stereo (1000, -3000) gives 2000; reads from the current position to the limit and advances
     * it, and channel must be positive.
     */
    static public int getVolume(ShortBuffer dataBuf, int channel){
      int maxValue = 0;
      int frameSize = dataBuf.remaining();

      if (frameSize == 0)
        return maxValue;

      int index = 0;
      while(index < frameSize){
        int value = 0;
        int tmp = 0;
        for(int i=0; i< channel && index < frameSize; ++i, ++index) {
          tmp += Math.abs(dataBuf.get());
        }
        value = tmp / channel;
        if(maxValue < value){
          maxValue = value;
        }
      }
      return maxValue;
    }

    /**
     * A null lastState gives a fresh state without reading dataBuf. For example, absMax 12500
     * gives band 6 and (12500 - 10000) / 500 = 5, so the level is 65. The peak is then quartered
     * to 3125, so the level decays over later rounds.
     */
    static public VolumeState ComputeLevel(ShortBuffer dataBuf, int channel, VolumeState lastState){
      if(lastState == null)
        return new VolumeState();

      VolumeState newState = new VolumeState();
      newState.absMax = lastState.absMax;
      newState.count = lastState.count;
      newState.currentLevel = lastState.currentLevel;
      newState.resultLimit = lastState.resultLimit;

      newState.absValue = getVolume(dataBuf, channel);

      if(newState.absValue > lastState.absMax)
        newState.absMax = newState.absValue;

      newState.count++;

      if(newState.count == newState.resultLimit){
        newState.count = 0;
        int size = newState.absMax / 1000;
        // Peaks of 32000 and above use the last entry, giving level 100.
        if(size >= permutation.length)
          size = permutation.length -1;

        int value2 = (newState.absMax - perSum[permutation[size]]*1000) /
          (perCount[permutation[size]]*100);
        if(permutation[size] == 10) {
          newState.currentLevel = 100;
        } else {
          newState.currentLevel = permutation[size]*10 + value2;
        }
        newState.absMax >>= 2;
      }
      return newState;
    }

  static public class VolumeState{
      public int absMax = 0;
      public int count = 0;
      public int currentLevel = 0;
      public int absValue = 0;
      public int resultLimit = 8;

      public VolumeState(VolumeState state){
          absMax = state.absMax;
          count = state.count;
          currentLevel = state.currentLevel;
          absValue = state.absValue;
          resultLimit = state.resultLimit;
      }

      public VolumeState(){
      }

  }
}
