/*
 * Routes call audio to the loudspeaker or the earpiece, either on request or from the proximity
 * sensor, and maps stream volume to a 0 to 100 scale. The constructor fetches the AudioManager
 * from the context. register() looks up the proximity sensor and attaches the listener, and
 * unregister() detaches it. Each sensor event calls setSpeakerPhoneOn and then tells the optional
 * onSpeakerListener which route was chosen. Sensor-driven switching starts only after register()
 * has run.
 */
package org.jaltavia.sdk.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;

public class AudioModeManger {
    /**
     * Fetched once in the constructor; every mode and volume method uses it without a null check.
     */
    private AudioManager audioManager;
    private Context context;
    /**
     * Set only by register(), so unregister() does nothing before the first register().
     */
    private SensorManager sensorManager;
    private Sensor mProximity;
    /**
     * Null until a non-null listener is set. A null argument keeps the previous listener, so it
     * cannot be cleared this way.
     */
    private onSpeakerListener mOnSpeakerListener;

    public void setOnSpeakerListener(onSpeakerListener onSpeakerListener) {
        if (onSpeakerListener != null) {
            this.mOnSpeakerListener = onSpeakerListener;
        }
    }

    public AudioModeManger(Context context) {
        this.context = context;
        audioManager = (AudioManager)
                context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Fetches the sensor service again on each call and registers the same listener. The listener
     * field is initialized before the constructor body runs, so it is non-null here.
     */
    public void register() {
        sensorManager =  (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null && mDistanceSensorListener != null) {
            mProximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(mDistanceSensorListener, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregister() {
        if (sensorManager != null && mDistanceSensorListener != null) {
            // Detaches the listener from every sensor it was registered for.
            sensorManager.unregisterListener(mDistanceSensorListener);
        }
    }

    /**
     * 切换不同的发音设备 扬声器和听筒的模式
     * 扬声器 ：MODE_NORMAL ，听筒：MODE_IN_COMMUNICATION
     */
    public void setSpeakerPhoneOn(boolean able) {
        //转换成扬声器发音
        if (able) {
            // Speaker route: MODE_NORMAL, then STREAM_MUSIC is set to its own current volume with
            // no flags, which leaves the level unchanged.
            audioManager.setSpeakerphoneOn(true);
            //让AudioManager 切换成正常模式
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
        } else {//转换成听筒播放
            // Earpiece route: API 21 (LOLLIPOP) and later use MODE_IN_COMMUNICATION, older
            // versions use MODE_IN_CALL. Both then raise voice-call volume to its maximum without
            // showing UI.
            audioManager.setSpeakerphoneOn(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //让AudioManager 切换成电话通话模式
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            } else {
                //让AudioManager 切换成通话模式
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }
        }
    }

    /**
     * 设置系统音频模式
     * @param mode such as {@code MODE_NORMAL,MODE_RINGTONE,MODE_IN_CALL,MODE_IN_COMMUNICATION}
     */
    public void setSystemVoiceMode(int mode) {
        // The int goes straight to AudioManager.setMode with no range check.
        audioManager.setMode(mode);
    }

    /**
     * 获取音量比例 (0~100)
     * @param on true : AudioManager.STREAM_MUSIC, false: AudioManager.STREAM_VOICE_CALL
     *
     */
    public int getSpeakerVolume(boolean on) {
        if (on){
            // Scales the current index by 100/max and truncates. With max 15 and current 7, rate
            // is about 6.67 and the result is 46.
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            //防止设备有问题，获取的最大音量为0，全部转为int类型相除会报错
            if (maxVolume == 0) {
                return 0;
            }
            float rate = 100f / maxVolume;
            return (int) (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * rate);
        } else {
            // Same scaling on STREAM_VOICE_CALL: max 7 and current 7 give 100.
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            //防止设备有问题，获取的最大音量为0，全部转为int类型相除会报错
            if (maxVolume == 0) {
                return 0;
            }
            float rate = 100f / maxVolume;
            return (int) (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * rate);
        }
    }

    /**
     * 设置音量比例
     * @param percent: 0~100
     */
    public void setSpeakerVolume(int percent) {
        // Clamps the input, so 150 becomes 100 and -5 becomes 0.
        if (percent > 100) {
            percent = 100;
        } else if (percent < 0) {
            percent = 0;
        }
        // 将比例换算为系统音量等级
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer math rounds down: 50 percent with max 15 gives 750/100 = 7. Only STREAM_MUSIC is
        // changed, whatever the current route, and FLAG_PLAY_SOUND plays a feedback tone.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, percent * maxVolume / 100, AudioManager.FLAG_PLAY_SOUND);
    }

    private SensorEventListener mDistanceSensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // A reading at or above the sensor's maximum range counts as far, which selects the
            // speaker; anything below counts as near, which selects the earpiece.
            float distance = event.values[0];
            // mProximity is set in register(), which is the only place this listener is
            // registered, so it is set whenever events arrive.
            if (distance >= mProximity.getMaximumRange()) { // 远离手机
                // The route changes before the listener is told, so the callback runs after the
                // new audio mode is set.
                setSpeakerPhoneOn(true);
                if (mOnSpeakerListener != null) {
                    mOnSpeakerListener.onSpeakerChanged(true);
                }
            } else { // 贴近手机
                setSpeakerPhoneOn(false);
                if (mOnSpeakerListener != null) {
                    mOnSpeakerListener.onSpeakerChanged(false);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * Receives true for speaker and false for earpiece after each sensor-driven switch.
     */
    public interface onSpeakerListener {
        void onSpeakerChanged(boolean isSpeaker);
    }
}
