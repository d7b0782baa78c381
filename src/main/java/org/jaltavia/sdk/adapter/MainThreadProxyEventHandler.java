/*
 * Wraps another BRTCListener so that each engine event is re-posted as a Runnable onto a Handler
 * supplied by the caller. The wrapped listener then receives the event on that handler's thread
 * rather than on the thread that raised it. The handler and target listener are fixed at
 * construction and shared by all callbacks. Each callback first checks that both are non-null and
 * drops the event otherwise. Arguments are captured into the Runnable unchanged, most callbacks
 * write a log line just before forwarding, and events posted from one thread reach the listener in
 * the order they were posted.
 */
package org.jaltavia.sdk.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.baijiayun.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCListener;
import org.jaltavia.sdk.model.output.BRTCStatistics;

/**
 * Forwards every callback to the wrapped listener by posting it onto the given handler,
 * so that the listener is always invoked on the handler's thread.
 */
public class MainThreadProxyEventHandler implements BRTCListener {
  /**
   * Shared tag for every LogUtil call here and for the android.util.Log call in onStatistics.
   */
  private static String TAG = "MainThreadProxyEventHan";
  /**
   * Assigned only in the constructor; if it is null, every callback returns without posting
   * anything.
   */
  private Handler mainHandler;
  private BRTCListener brtcListener;

  /**
   * Neither argument is checked here. A null handler or listener makes each later callback a no-op
   * instead of throwing.
   */
  public MainThreadProxyEventHandler(Handler handler, BRTCListener brtcListener) {
    mainHandler = handler;
    this.brtcListener = brtcListener;
  }


  @Override
  public void onEnterRoom(long result) {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    // The boolean returned by post is not checked, so if the handler's looper has quit, the event
    // is simply never delivered.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // Logging runs inside the Runnable, so the log entry is written on the handler thread at
        // delivery time, not when the engine raised the event.
        LogUtil.d(TAG, "onEnterRoom: result-" + result);
        brtcListener.onEnterRoom(result);
      }
    });
  }

  @Override
  public void onExitRoom(final int reason) {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // The log text reads onLeaveRoom, not onExitRoom, so search logs for that string.
        LogUtil.i(TAG, "onLeaveRoom: reason-" + reason);
        brtcListener.onExitRoom(reason);
      }
    });
  }

  @Override
  public void onRemoteUserEnterRoom(final String userId) {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        LogUtil.d(TAG, "onRemoteUserEnterRoom: uid-" + userId);
        brtcListener.onRemoteUserEnterRoom(userId);
      }
    });
  }

  @Override
  public void onRemoteUserLeaveRoom(final String userId, final int reason) {
    if (mainHandler == null || brtcListener == null) {
      // Only this callback and onFirstVideoFrame log a dropped event, printing both references at
      // error level. The other callbacks return silently.
      LogUtil.e(TAG, "onRemoteUserLeaveRoom mainHandler: " + mainHandler + " listener: "
          + brtcListener);
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        LogUtil.d(TAG, "onUserLeave: userId-" + userId + ", reason-" + reason);
        brtcListener.onRemoteUserLeaveRoom(userId, reason);
      }
    });
  }

  @Override
  public void onFirstVideoFrame(final String userId, final int streamType, final int width,
      final int height) {
    if (mainHandler == null || brtcListener == null) {
      LogUtil.e(TAG, "onFirstVideoFrame mainHandler: " + mainHandler + " listener: "
          + brtcListener);
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // Width and height are logged but streamType is not, although all four values are
        // forwarded.
        LogUtil.d(TAG,
            "onFirstVideoFrame: uid-" + userId + ", width-" + width + ", height-" + height);
        brtcListener.onFirstVideoFrame(userId, streamType, width, height);
      }
    });
  }

  @Override
  public void onSendFirstLocalAudioFrame() {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        LogUtil.d(TAG, "onSendFirstLocalAudioFrame");
        brtcListener.onSendFirstLocalAudioFrame();
      }
    });
  }

  @Override
  public void onSendFirstLocalVideoFrame(final int streamType) {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        LogUtil.d(TAG, "onSendFirstLocalVideoFrame: streamType-" + streamType);
        brtcListener.onSendFirstLocalVideoFrame(streamType);
      }
    });
  }

  @Override
  public void onFirstAudioFrame(final String userId) {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        LogUtil.d(TAG, "onFirstAudioFrame: uid-" + userId);
        brtcListener.onFirstAudioFrame(userId);
      }
    });
  }

  @Override
  public void onUserAudioAvailable(final String userId, final boolean available) {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        LogUtil.d(TAG, "onUserAudioAvailable: uid-" + userId + ", available-" + available);
        brtcListener.onUserAudioAvailable(userId, available);
      }
    });
  }

  @Override
  public void onUserVideoAvailable(final String userId, final boolean available) {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // The listener is checked again at delivery time. Since the field is set only in the
        // constructor, this check matches the one made before posting.
        if (brtcListener != null) {
          LogUtil.d(TAG, "onUserVideoAvailable, uid:" + userId + ", available:" + available);
          brtcListener.onUserVideoAvailable(userId, available);
        }
      }
    });
  }

  @Override
  public void onUserSubStreamAvailable(final String userId, final boolean available) {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        LogUtil.d(TAG, "onUserSubStreamAvailable: uid-" + userId + ", available-" + available);
        brtcListener.onUserSubStreamAvailable(userId, available);
      }
    });
  }

  @Override
  public void onError(final int errorCode, final String errMsg, final Bundle extraInfo) {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // Only the code is logged; errMsg and the extraInfo Bundle go to the listener without
        // being logged.
        LogUtil.e(TAG, "onError: errorCode-" + errorCode);
        brtcListener.onError(errorCode, errMsg, extraInfo);
      }
    });
  }

  @Override
  public void onConnectionLost() {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        LogUtil.d(TAG, "onConnectionLost");
        brtcListener.onConnectionLost();
      }
    });
  }

  @Override
  public void onTryToReconnect() {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        LogUtil.d(TAG, "onTryToReconnect");
        brtcListener.onTryToReconnect();
      }
    });
  }

  @Override
  public void onConnectionRecovery() {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        LogUtil.d(TAG, "onConnectionRecovery");
        brtcListener.onConnectionRecovery();
      }
    });
  }

  @Override
  public void onStatistics(final BRTCStatistics statistics) {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // Uses android.util.Log at verbose level instead of LogUtil. statistics.toString() runs on
        // the handler thread, so a null statistics object throws there, not in the caller.
        Log.v(TAG, statistics.toString());
        brtcListener.onStatistics(statistics);

      }
    });
  }

  @Override
  public void onUserVoiceVolume(final ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, final int totalVolume) {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // Forwarded without a log line. The same list reference is handed over, so if the sender
        // changes the list after posting, the listener sees the changed contents.
        brtcListener.onUserVoiceVolume(userVolumes, totalVolume);
      }
    });
  }

  @Override
  public void onScreenCaptureStarted() {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        LogUtil.d(TAG, "onScreenCaptureStarted()");
        brtcListener.onScreenCaptureStarted();
      }
    });
  }

  @Override
  public void onScreenCapturePaused() {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        LogUtil.d(TAG, "onScreenCapturePaused()");
        brtcListener.onScreenCapturePaused();
      }
    });
  }

  @Override
  public void onScreenCaptureResumed() {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        LogUtil.d(TAG, "onScreenCaptureResumed()");
        brtcListener.onScreenCaptureResumed();
      }
    });
  }

  /**
   * The method name is spelled as in BRTCListener, which it must match to override; the log line
   * spells it onScreenCaptureStopped.
   */
  @Override
  public void onScreenCaptureStoped(final int reason) {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        LogUtil.d(TAG, "onScreenCaptureStopped: reason-" + reason);
        brtcListener.onScreenCaptureStoped(reason);
      }
    });
  }

  @Override
  public void onRecvSEIMsg(final String userId, final byte[] data) {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // Every byte of the payload is written through Arrays.toString, so the log line grows with
        // message size; a null array logs as "null".
        LogUtil.d(TAG, "onRecvSEIMsg: userId-" + userId + ", data-" + Arrays.toString(data));
        brtcListener.onRecvSEIMsg(userId, data);
      }
    });
  }

  @Override
  public void onRecvCustomCmdMsg(final String userId, final int cmdID, final int seq, final byte[] message) {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // This log line reuses the onRecvSEIMsg prefix and omits cmdID and seq, so custom command
        // messages appear under that name in logs.
        LogUtil.d(TAG, "onRecvSEIMsg: userId-" + userId + ", data-" + Arrays.toString(message));
        brtcListener.onRecvCustomCmdMsg(userId,cmdID,seq,message);
      }
    });
  }

  @Override
  public void onStreamConnectionChange(final String userId, final BRTCDef.BRTCStreamState state) {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // The state enum is logged through its toString and forwarded unchanged.
        LogUtil.d(TAG, "onStreamConnectionChange: userId-" + userId + ", state-" + state);
        brtcListener.onStreamConnectionChange(userId, state);
      }
    });
  }

  @Override
  public void onMissCustomCmdMsg(final String userId, final int cmdID, final int errCode, final int missed) {
    if (mainHandler == null || brtcListener == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // All four values are logged, then passed to the listener as received, with no range check
        // on errCode or missed.
        LogUtil.d(TAG, "onMissCustomCmdMsg: userId-" + userId + ", cmdID-"+cmdID+", errCode-" + errCode+", missed-" + missed);
        brtcListener.onMissCustomCmdMsg(userId, cmdID, errCode, missed);
      }
    });
  }
}
