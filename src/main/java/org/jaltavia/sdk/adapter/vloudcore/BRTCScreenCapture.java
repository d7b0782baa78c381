/*
 * Drives Android screen sharing through a small state machine and a helper activity. start() moves
 * the state from IDLE to INITIALIZING and posts MSG_SCREEN_START to the handler given by
 * setHandler. doScreenSetup registers a receiver for the helper activity's creation broadcast and
 * launches BRTCScreenCaptureActivity. That activity's onActivityResult either posts
 * MSG_SCREEN_INIT_PROJECTION with the permission result and fires onScreenCaptureStarted, or
 * resets to IDLE and reports a start failure. initProjection turns an approved result into a
 * ScreenCapturerAndroid that pause and resume toggle, and stop posts MSG_SCREEN_STOP and returns
 * to IDLE; a single floating overlay view can also be shown and hidden.
 */
package org.jaltavia.sdk.adapter.vloudcore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.baijiayun.ScreenCapturerAndroid;
import com.baijiayun.utils.LogUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.jaltavia.sdk.BRTCAVError;
import org.jaltavia.sdk.adapter.MainThreadProxyEventHandler;

public class BRTCScreenCapture {

    private static final String TAG = "BRTCScreenCapture";

    public static final String ASSISTANT_ACTIVITY_CREATED_INTENT =
            "BRTCScreenCapture.OnAssistantActivityCreated";

    public static final int SCREEN_STATE_IDLE = 0;
    public static final int SCREEN_STATE_INITIALIZING = 1;

    public static final int MEDIA_PROJECTION_REQUEST_CODE = 1001;
    /**
     * Listens for ASSISTANT_ACTIVITY_CREATED_INTENT; registered in doScreenSetup and unregistered
     * either in initProjection or in the activity's failure branch.
     */
    private BroadcastReceiver mScreenBroadcastReceiver = new ScreenBroadcastReceiver(this);
    private ScreenCapturerAndroid mScreenCapturerAndroid;
    public MediaProjectionManager mMediaProjectManager;
    /**
     * Static so start() can see a pending permission activity from any instance; set in the
     * activity's onCreate and cleared at the end of its onActivityResult, and start() returns
     * ALREADY_START while it is non-null.
     */
    public static BRTCScreenCaptureActivity mScreenCaptureActivity = null;
    private View mFloatingWindow;
    private MainThreadProxyEventHandler mEventHandler;
    private Context mContext;


    // screen state for thread handler
    private AtomicInteger mState;
    /**
     * Receives every MSG_SCREEN_* message posted by this class; it must be set through setHandler
     * before start or stop, which use it without a null check.
     */
    private Handler mScreenSetupHandler;

    /**
     * True once the activity receives permission data while not IDLE; cleared by stop and by the
     * activity's failure branch, and read through getEnable.
     */
    private boolean isScreen;



    public BRTCScreenCapture(Context context) {
        mContext = context;
        // Starting at IDLE means the first start() call passes its state check.
        mState = new AtomicInteger(SCREEN_STATE_IDLE);
    }

    public void setEventHandler(MainThreadProxyEventHandler eventHandler){
        mEventHandler = eventHandler;
    }

    public boolean getEnable(){
        return isScreen;
    }

    /**
     * The projection manager is fetched once and then reused. The receiver is registered before
     * the activity is launched so that the broadcast sent from its onCreate can be received, and
     * FLAG_ACTIVITY_NEW_TASK lets the launch work when mContext is not an Activity.
     */
    public void doScreenSetup(){
        if (mMediaProjectManager == null) {
            mMediaProjectManager = (MediaProjectionManager) mContext.getSystemService(Context
                    .MEDIA_PROJECTION_SERVICE);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ASSISTANT_ACTIVITY_CREATED_INTENT);
        mContext.registerReceiver(mScreenBroadcastReceiver, intentFilter);
        Intent intent = new Intent(mContext, BRTCScreenCaptureActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }


    /**
     * start send media projection attempt
     */
    public final ScreenCapturerAndroid initProjection(int requestCode, int resultCode, Intent data) {
        // Unregistered first so that every return path below, success or failure, has undone the
        // registration made in doScreenSetup.
        mContext.unregisterReceiver(mScreenBroadcastReceiver);

        // Only request code 1001 is accepted; any other code, or a resultCode other than
        // Activity.RESULT_OK, reports BRTC_ERR_SCREEN_CAPTURE_START_FAIL and returns null, leaving
        // mScreenCapturerAndroid unchanged.
        if (requestCode != MEDIA_PROJECTION_REQUEST_CODE) {
            LogUtil.d(TAG, "Unknown request code: " + requestCode);
            if (mEventHandler != null) {
                mEventHandler.onError(BRTCAVError.BRTC_ERR_SCREEN_CAPTURE_START_FAIL, "", null);
            }
            return null;
        }
        if (resultCode != Activity.RESULT_OK) {
            LogUtil.e(TAG, "Screen Cast Permission Denied, resultCode: " + resultCode);
            if (mEventHandler != null) {
                mEventHandler.onError(BRTCAVError.BRTC_ERR_SCREEN_CAPTURE_START_FAIL, "", null);
            }
            return null;
        }
        // The callback's onStop reports BRTC_ERR_SCREEN_CAPTURE_STOPPED when the projection ends;
        // the capturer is kept in the field so pause and resume can reach it.
        mScreenCapturerAndroid = new ScreenCapturerAndroid(data, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                LogUtil.w(TAG, "User stopped MediaProjection");
                if (mEventHandler != null) {
                    mEventHandler.onError(BRTCAVError.BRTC_ERR_SCREEN_CAPTURE_STOPPED, "", null);
                }
            }
        });
        return mScreenCapturerAndroid;
    }

    /**
     * Shows the given view as a floating overlay window.
     */
    public void showFloatingWindow(View floatingWindow) {
        if (floatingWindow == null)
            return;

        // Below Android 6.0 overlay permission is granted at install time, so only M and later
        // check canDrawOverlays; without it a toast is shown and nothing is added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.canDrawOverlays(floatingWindow.getContext())) {
            // Stored so hideFloatingWindow can remove this same view later.
            mFloatingWindow = floatingWindow;
            WindowManager windowManager =
                    (WindowManager) floatingWindow.getContext().getSystemService(Context.WINDOW_SERVICE);
            int overlayFlag;
            // Window type by API level: 26 and up use TYPE_APPLICATION_OVERLAY, 25 takes the
            // TYPE_PHONE branch, and 24 or lower gets TYPE_TOAST; for example API 24 is not
            // greater than N (24), so it falls to the last branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                overlayFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                // Deprecated in API level 26.
                overlayFlag = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                overlayFlag = WindowManager.LayoutParams.TYPE_TOAST;
            }
            final WindowManager.LayoutParams layoutParams =
                    new WindowManager.LayoutParams(overlayFlag);
            // Not focusable so key input stays with the app underneath; WATCH_OUTSIDE_TOUCH adds
            // outside-touch notifications, and TRANSLUCENT lets the view's transparent parts show
            // through.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.format = PixelFormat.TRANSLUCENT;

            windowManager.addView(floatingWindow, layoutParams);
        } else {
            Toast.makeText(mContext.getApplicationContext(), "can't show floating window for no drawing overlay permission", Toast.LENGTH_SHORT).show();
        }
    }

    public void hideFloatingWindow() {
        if (mFloatingWindow != null) {
            WindowManager windowManager =
                    (WindowManager) mFloatingWindow.getContext().getSystemService(Context.WINDOW_SERVICE);
            // Removed synchronously, and the field is cleared so a second call does nothing.
            windowManager.removeViewImmediate(mFloatingWindow);
            mFloatingWindow = null;
        }
    }

    /**
     * Result of start(): NO_ERROR means the start message was posted, INVALID_STATE means the
     * state was not IDLE, OS_VERSION_UNSUPPORT means below Android 5.0, and ALREADY_START means a
     * permission activity is still pending.
     */
    public enum SCREEN_SHARE_ERROR_CODE {
        NO_ERROR,//没有错误
        INVALID_STATE,
        OS_VERSION_UNSUPPORT,//sdk版本不支持
        ALREADY_START;//已经触发，不需要再调用
    }

    /**
     * Message.what codes for mScreenSetupHandler; start, stop and the activity post START, STOP
     * and INIT_PROJECTION, and the handler decides what each one does.
     */
    public static final int MSG_SCREEN_INIT_PROJECTION = 2;
    public static final int MSG_SCREEN_START = 3;
    public static final int MSG_SCREEN_STOP = 4;
    public static final int MSG_SCREEN_QUIT = 5;


    public void setHandler(Handler handler){
        mScreenSetupHandler = handler;
    }

    public SCREEN_SHARE_ERROR_CODE start() {
        // The checks run in order, so a non-IDLE state is reported ahead of the OS version and
        // pending-activity checks.
        if (mState.get() != SCREEN_STATE_IDLE) {
            return SCREEN_SHARE_ERROR_CODE.INVALID_STATE;
        } else
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //屏幕分享功能，需要android 5.0以上才有MediaProjection
            return SCREEN_SHARE_ERROR_CODE.OS_VERSION_UNSUPPORT;
        } else if (mScreenCaptureActivity != null) {
            LogUtil.e(TAG, "start failed you may best confim the user permission");
            return SCREEN_SHARE_ERROR_CODE.ALREADY_START;
        }
        // The state changes before the message is sent, so a later start() sees INITIALIZING and
        // gets INVALID_STATE; removing queued START messages keeps at most one pending.
        mState.set(SCREEN_STATE_INITIALIZING);
        mScreenSetupHandler.removeMessages(MSG_SCREEN_START);
        mScreenSetupHandler.sendEmptyMessage(MSG_SCREEN_START);
        return SCREEN_SHARE_ERROR_CODE.NO_ERROR;
    }

    /**
     * Returns false when already IDLE; otherwise it posts MSG_SCREEN_STOP and resets the state at
     * once, so start() may be called again before the handler has processed the stop.
     */
    public boolean stop() {
        if(mState.get() == SCREEN_STATE_IDLE)
            return false;
        mScreenSetupHandler.removeMessages(MSG_SCREEN_STOP);
        mScreenSetupHandler.sendEmptyMessage(MSG_SCREEN_STOP);
        mState.set(SCREEN_STATE_IDLE);
        isScreen = false;
        return true;
    }

    /**
     * Returns false until initProjection has created a capturer; otherwise it switches the screen
     * stream off without ending the projection, and resume switches it back on.
     */
    public boolean pause() {
        if (mScreenCapturerAndroid == null) {
            return false;
        }
        mScreenCapturerAndroid.enableScreenStream(false);
        return true;
    }

    public boolean resume() {
        if (mScreenCapturerAndroid == null) {
            return false;
        }
        mScreenCapturerAndroid.enableScreenStream(true);
        return true;
    }

    /**
     * Helper activity that announces its creation by broadcast and handles the projection
     * permission result; mScreenCapture must be set before that result arrives, and when it is
     * null the result is dropped and the activity just finishes.
     */
    public static class BRTCScreenCaptureActivity extends Activity {
        public BRTCScreenCapture mScreenCapture;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // No title bar; requestWindowFeature has to come before any content is set, and none
            // is set here.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Published statically before broadcasting, so start() reports ALREADY_START from this
            // point until onActivityResult clears it.
            mScreenCaptureActivity = this;
            Intent intent = new Intent(ASSISTANT_ACTIVITY_CREATED_INTENT);
            sendBroadcast(intent);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Success needs a linked capture object, a state other than IDLE and non-null data; a
            // stop() during the permission prompt resets the state to IDLE, so that result takes
            // the failure branch even if permission was granted.
            if (mScreenCapture != null && mScreenCapture.mState != null && mScreenCapture.mState.get() != SCREEN_STATE_IDLE
                    && data != null) {
                Message msg = new Message();
                msg.what = MSG_SCREEN_INIT_PROJECTION;
                msg.arg1 = requestCode;
                msg.arg2 = resultCode;
                msg.obj = data;
                // isScreen is set and onScreenCaptureStarted fires as soon as the message is
                // queued, before the handler has acted on it.
                mScreenCapture.isScreen = true;
                mScreenCapture.mScreenSetupHandler.removeMessages(MSG_SCREEN_INIT_PROJECTION);
                mScreenCapture.mScreenSetupHandler.sendMessage(msg);
                if (mScreenCapture.mEventHandler != null){
                    mScreenCapture.mEventHandler.onScreenCaptureStarted();
                }
            } else {
                // Any other outcome (e.g. a refused permission) resets to IDLE so start() can be
                // retried, undoes doScreenSetup's registration and reports -1308.
                if (mScreenCapture != null && mScreenCapture.mState != null){
                    mScreenCapture.mState.set(SCREEN_STATE_IDLE);
                    mScreenCapture.isScreen = false;
                    mScreenCapture.mContext.unregisterReceiver(mScreenCapture.mScreenBroadcastReceiver);
                    if (mScreenCapture.mEventHandler != null) {
                        mScreenCapture.mEventHandler.onError(BRTCAVError.BRTC_ERR_SCREEN_CAPTURE_START_FAIL, "", null);
                    }
                }
            }

            // Both links are cleared after finishing, so a new start() is accepted and this
            // activity keeps no reference to the capture object.
            finish();

            mScreenCapture = null;
            mScreenCaptureActivity = null;
        }
    }
}
