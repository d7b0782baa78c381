// Stand-in for the state inside the BRTC engine's native library ("vloud_so"): the handles it gives
// out and the clients, streams, users, video sources and data channels behind them.
package org.jaltavia.stubs.engine;

import com.baijiayun.JNILogging;

import org.jaltavia.webrtc.sdk.NativeObserverHold;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

final class Engine {
    private static final AtomicLong nextHandle = new AtomicLong(0x7000);

    static final Map<Long, EngineClient> clients = new ConcurrentHashMap<>();
    static final Map<Long, EngineStream> streams = new ConcurrentHashMap<>();
    /** User handle → the client that sees the user, and the user's id. */
    static final Map<Long, Object[]> users = new ConcurrentHashMap<>();
    /** Video source handle → the local stream it feeds (set by nativeSetVideoSource). */
    static final Map<Long, EngineStream> sources = new ConcurrentHashMap<>();

    /** Makes the synthetic media of remote streams and the periodic stats reports. */
    static final ScheduledExecutorService media = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "VloudEngine-media");
        t.setDaemon(true);
        return t;
    });

    private static JNILogging logging;
    private static int logSeverity;

    private Engine() {
    }

    static long newHandle() {
        return nextHandle.incrementAndGet();
    }

    /** The holder native code hands back from create and registerObserver. */
    static NativeObserverHold hold(Long... pointers) {
        return ReflectionHelpers.callConstructor(NativeObserverHold.class,
                ClassParameter.from(Long[].class, pointers));
    }

    static void setLogging(JNILogging jniLogging, int severity) {
        logging = jniLogging;
        logSeverity = severity;
    }

    /** Info-level engine log, through the injected loggable when there is one (severity 1 = LS_INFO). */
    static void log(String message) {
        JNILogging target = logging;
        if (target != null && logSeverity <= 1) {
            target.logToInjectable(message, 1, "VloudEngine");
        }
    }
}
