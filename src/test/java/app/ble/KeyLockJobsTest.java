/*
 * Robolectric tests for the BLE lock jobs reached from the page. Each job test stores a key
 * through MainActivity's JavaScript bridge, calls a bridge action, and runs the dialog activity
 * that MainActivity started. It then checks the script MainActivity evaluates in its WebView
 * against the KeyLock that Locks finds for MAC. Other tests check a verified connection's
 * heartbeat timing, the parse branches of ReadCommand, and the coroutine start helpers driven with
 * hand-written continuations. setUp must run first so the bridge comes from a fully set-up
 * activity.
 */
package app.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.clj.fastble.BleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import app.ble.auth.KeyVerifyConnection;
import app.ble.command.ReadCommand;
import app.ble.connection.Connection;
import app.ble.core.BufferDeserializable;
import app.coroutine.CoroutineHelpersKt;
import app.coroutine.CoroutineRunnerKt;
import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobImpl;
import locks.KeyLock;
import locks.Locks;
import uni.UNI683BE87.activity.DialogOmniAct;
import uni.UNI683BE87.activity.DialogRoundTrip;
import uni.UNI683BE87.activity.MainActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeyLockJobsTest {
    private static final String MAC = "00:00:5E:00:53:03";
    private static final String KEY = "00112233445566778899aabbccddeeff";
    /**
     * Granted in setUp so the Bluetooth and location permission checks pass.
     */
    private static final String[] PERMS = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private MainActivity main;
    private MainActivity.JsBridge bridge;

    /**
     * The cast assumes Locks holds a KeyLock for this address.
     */
    private static KeyLock lock() {
        return (KeyLock) Locks.find(MAC);
    }

    private static ShadowLooper looper() {
        return shadowOf(Looper.getMainLooper());
    }

    @Before
    public void setUp() {
        // Resets the locks kept by Locks before each test.
        Locks.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work MainActivity posted during setup before anything is checked.
        looper().idle();
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        // Gets the object MainActivity registered under the JavaScript name "Android"; the tests
        // call its methods directly instead of going through page script.
        bridge = (MainActivity.JsBridge) shadowOf(main.webView).getJavascriptInterface("Android");
    }

    /** runs the dialog MainActivity started, hands its result back, returns the page's script */
    private String roundTrip() {
        // Returns only the last evaluated script, so call it once per bridge action.
        DialogRoundTrip.run(main, DialogOmniAct.class);
        return shadowOf(main.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void unlockWithStoredKeyOpensTheLock() {
        // The stored key matches the lock's, so the unlock succeeds and the lock ends up open.
        assertTrue(bridge.setDataToApp(MAC, KEY));
        bridge.actionBleUnlock(MAC, 2);
        String js = roundTrip();
        // Passing js as the message shows the actual script when the check fails.
        assertTrue(js, js.startsWith("javascript:receiveBleUnlockResult('SUCCESS'") && js.contains("开锁成功"));
        assertFalse(lock().closed);
    }

    @Test
    public void bindReportsTheBattery() {
        bridge.setDataToApp(MAC, KEY);
        // Binding takes the MAC without colons, and the result comes back as JSON with a "power"
        // field that the test expects to be "60".
        bridge.actionBleBindDevice(MAC.replace(":", ""), 2);
        String js = roundTrip();
        assertTrue(js, js.startsWith("javascript:receiveBleBindResult("));
        assertTrue(js, js.contains("\"result\":\"SUCCESS\"") && js.contains("\"power\":\"60\""));
    }

    @Test
    public void lockStateReportsClosedThenOpen() {
        bridge.setDataToApp(MAC, KEY);
        bridge.actionBleLockState(MAC, 2);
        String js = roundTrip();
        // A fresh lock reports closed, so the first query succeeds; opening it directly through
        // the field turns the second query into FAILED.
        assertTrue(js, js.startsWith("javascript:receiveBleLockStateResult('SUCCESS','蓝牙锁已关闭'"));
        lock().closed = false;
        bridge.actionBleLockState(MAC, 2);
        js = roundTrip();
        assertTrue(js, js.startsWith("javascript:receiveBleLockStateResult('FAILED','蓝牙锁未关闭'"));
    }

    @Test
    public void wrongOrMissingKeyFails() {
        // The stored key has the right length but differs from the lock's: the unlock fails, the
        // lock stays closed, and the lock's own key is not replaced by the one sent.
        bridge.setDataToApp(MAC, "ffeeddccbbaa99887766554433221100");
        bridge.actionBleUnlock(MAC, 2);
        assertTrue(roundTrip().startsWith("javascript:receiveBleUnlockResult('FAILED'"));
        assertTrue(lock().closed);
        assertEquals(KEY, lock().key);

        // An empty stored key also fails and leaves the lock closed.
        bridge.setDataToApp(MAC, "");
        bridge.actionBleUnlock(MAC, 2);
        assertTrue(roundTrip().startsWith("javascript:receiveBleUnlockResult('FAILED'"));
        assertTrue(lock().closed);
    }

    @Test
    public void verifiedConnectionBeatsEvery5sWhileConnected() {
        KeyVerifyConnection.KeyVerifyConnectionBuilder builder = new KeyVerifyConnection.KeyVerifyConnectionBuilder();
        builder.setMac(MAC);
        builder.setKey(DialogOmniAct.hexToBytes(KEY));
        KeyVerifyConnection connection = builder.build();
        boolean[] verified = {false};
        connection.setListener(new Connection.Listener() {
            @Override
            public void onVerified() {
                verified[0] = true;
            }
        });
        connection.connect();
        // Connecting and verification both complete within one idle of the main looper.
        looper().idle();
        assertTrue(verified[0] && connection.isConnected());
        // The first heartbeat arrives within 1.5 s of verification, and each later one 5 s after
        // the previous.
        looper().idleFor(Duration.ofMillis(1500));
        assertEquals(1, lock().heartbeats);
        looper().idleFor(Duration.ofSeconds(5));
        assertEquals(2, lock().heartbeats);
        looper().idleFor(Duration.ofSeconds(5));
        assertEquals(3, lock().heartbeats);
        BleManager.getInstance().disconnectAllDevice();
        looper().idle();
        assertFalse(connection.isConnected());
        // After the disconnect, 20 s more of looper time adds no heartbeat, so the beat stops
        // together with the connection.
        looper().idleFor(Duration.ofSeconds(20));
        assertEquals(3, lock().heartbeats);
    }

    /**
     * Inherits from LockInfo instead of declaring the interface itself; ReadCommand returns null
     * for it.
     */
    public static class Sub extends DialogOmniAct.LockInfo {
    }

    /**
     * Has only a constructor that takes a parameter, so ReadCommand cannot create it and parse
     * returns null.
     */
    public static class NoDefault implements BufferDeserializable {
        public NoDefault(int x) {
        }

        @Override
        public void deserialize(byte[] bs) {
        }
    }

    @Test
    public void readCommandParseBranches() {
        ReadCommand<Boolean> bool = new ReadCommand<>(Boolean.class);
        // A Boolean parses as true only when the first byte is 0; later bytes are ignored, and
        // empty or null input gives false.
        assertEquals(true, bool.parse(new byte[]{0, 5}));
        assertEquals(false, bool.parse(new byte[]{1}));
        assertEquals(false, bool.parse(new byte[0]));
        assertEquals(false, bool.parse(null));
        // The primitive boolean class is handled the same way as Boolean.
        assertEquals(true, new ReadCommand<Boolean>(boolean.class).parse(new byte[]{0}));

        ReadCommand<String> text = new ReadCommand<>(String.class);
        assertEquals("abc", text.parse("abc".getBytes()));
        // Null text gives an empty string, whereas null raw bytes give null and non-null bytes
        // come back as the very same array.
        assertEquals("", text.parse(null));

        ReadCommand<byte[]> raw = new ReadCommand<>(byte[].class);
        byte[] bs = {1, 2};
        assertSame(bs, raw.parse(bs));
        assertNull(raw.parse(null));

        ReadCommand<DialogOmniAct.LockInfo> state = new ReadCommand<>(DialogOmniAct.LockInfo.class);
        // Here byte 0 fills battery and byte 1 the closed flag; null input still yields a
        // LockInfo, with battery 0.
        DialogOmniAct.LockInfo info = state.parse(new byte[]{60, 1});
        assertEquals(60, info.battery);
        assertTrue(info.closed);
        assertEquals(0, state.parse(null).battery);

        // inherited interface, no no-arg constructor, other classes, parameterized types: null
        assertNull(new ReadCommand<Sub>(Sub.class).parse(new byte[]{1, 1}));
        assertNull(new ReadCommand<NoDefault>(NoDefault.class).parse(new byte[]{1}));
        assertNull(new ReadCommand<Integer>(Integer.class).parse(new byte[]{1}));
        // A parameterized Type, rather than a Class, also gives null.
        assertNull(new ReadCommand<Object>(ArrayList.class.getGenericSuperclass()).parse(new byte[]{1}));
    }

    /** records what a coroutine completes with: its value or a Result.Failure */
    static class Done implements Continuation<Object> {
        final CoroutineContext context;
        Object result;

        Done(CoroutineContext context) {
            this.context = context;
        }

        @Override
        public CoroutineContext getContext() {
            return context;
        }

        @Override
        public void resumeWith(Object result) {
            this.result = result;
        }

        /**
         * Seen from Java, resumeWith receives the boxed Result: the plain value on success, or a
         * Result.Failure wrapper on failure.
         */
        Throwable failure() {
            return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        }
    }

    @Test
    public void startCoroutineUndispatchedBranches() {
        Done ok = new Done(EmptyCoroutineContext.INSTANCE);
        // A body that returns without suspending hands its value straight to completion: "abcd"
        // gives 4.
        Function2<String, Continuation<? super Object>, Object> length = (s, c) -> s.length();
        CoroutineRunnerKt.startCoroutineUndispatched(length, "abcd", ok);
        assertEquals(4, ok.result);

        Done failed = new Done(EmptyCoroutineContext.INSTANCE);
        Function2<String, Continuation<? super Object>, Object> throwing = (s, c) -> {
            throw new IllegalStateException(s);
        };
        CoroutineRunnerKt.startCoroutineUndispatched(throwing, "boom", failed);
        // A thrown exception reaches completion as a failure instead of escaping to the caller.
        assertEquals("boom", failed.failure().getMessage());

        Done later = new Done(EmptyCoroutineContext.INSTANCE);
        Object[] saved = {null};
        Function2<String, Continuation<? super Object>, Object> suspending = (s, c) -> {
            saved[0] = c;
            // Returning COROUTINE_SUSPENDED leaves completion untouched until the saved
            // continuation is resumed; resuming it with 9 then completes with 9.
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        };
        CoroutineRunnerKt.startCoroutineUndispatched(suspending, "x", later);
        assertNull(later.result);
        ((Continuation<Object>) saved[0]).resumeWith(9);
        assertEquals(9, later.result);
    }

    @Test
    public void startCoroutineCatchingBranches() {
        Done ok = new Done(EmptyCoroutineContext.INSTANCE);
        Function1<Continuation<? super Object>, Object> seven = c -> 7;
        // createCoroutineUnintercepted wraps the body, so starting that continuation runs the body
        // and completes ok with 7.
        CoroutineHelpersKt.startCoroutineCatching(IntrinsicsKt.createCoroutineUnintercepted(seven, ok), ok);
        assertEquals(7, ok.result);

        // a start that throws: completion gets the failure and the caller still sees it
        Done failed = new Done(EmptyCoroutineContext.INSTANCE);
        Continuation<Unit> broken = new Continuation<Unit>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                throw new IllegalArgumentException("start");
            }
        };
        try {
            CoroutineHelpersKt.startCoroutineCatching(broken, failed);
            fail();
        } catch (IllegalArgumentException e) {
            // assertSame proves that the exception handed to completion is the same one rethrown
            // to the caller.
            assertSame(e, failed.failure());
        }
    }

    @Test
    public void startCoroutineCancellableBranches() {
        // The unconfined dispatcher runs the body inline, so the result is ready when the call
        // returns: "abc" gives 6.
        Done ok = new Done(Dispatchers.getUnconfined());
        Function2<String, Continuation<? super Object>, Object> twice = (s, c) -> s.length() * 2;
        CoroutineHelpersKt.startCoroutineCancellable(twice, "abc", ok, null);
        assertEquals(6, ok.result);

        Done failed = new Done(Dispatchers.getUnconfined());
        Function2<String, Continuation<? super Object>, Object> throwing = (s, c) -> {
            throw new IllegalStateException(s);
        };
        CoroutineHelpersKt.startCoroutineCancellable(throwing, "bad", failed, null);
        assertEquals("bad", failed.failure().getMessage());

        // a cancelled job: the body never runs, completion and onCancellation get the cause
        JobImpl job = new JobImpl(null);
        // The job is cancelled before the start; because it is part of the completion's context,
        // startCoroutineCancellable skips the body.
        job.cancel((CancellationException) null);
        Done cancelled = new Done(job.plus(Dispatchers.getUnconfined()));
        boolean[] ran = {false};
        Throwable[] cause = {null};
        Function2<String, Continuation<? super Object>, Object> body = (s, c) -> ran[0] = true;
        // The last argument is the onCancellation handler, which receives the cause; null in the
        // earlier calls means no handler.
        CoroutineHelpersKt.startCoroutineCancellable(body, "c", cancelled, t -> {
            cause[0] = t;
            return Unit.INSTANCE;
        });
        assertFalse(ran[0]);
        assertTrue(cancelled.failure() instanceof CancellationException);
        assertTrue(cause[0] instanceof CancellationException);
    }
}
