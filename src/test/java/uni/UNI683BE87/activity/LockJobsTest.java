package uni.UNI683BE87.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import bean.BleResult;
import locks.LoRaWanLock;
import locks.Lock;
import locks.Locks;

// The lock jobs of issue 3, from MainActivity's bridge to the simulated locks of stubs/locks.json
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {

    private static final String TYPE1 = "00005E005301";     // 00:00:5E:00:53:01, battery 80, closed, area 0 full
    private static final String TYPE3 = "000012345678";     // 00:00:12:34:56:78, battery 70, closed
    private static final String[] PERMISSIONS = {
            "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private MainActivity.JsBridge bridge;

    @Before
    public void setUp() {
        Locks.reset();
        BleManager.getInstance().destroy();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        bridge = (MainActivity.JsBridge) shadowOf(main.webView).getJavascriptInterface("Android");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    // the last page call
    private String js() {
        return shadowOf(main.webView).getLastEvaluatedJavascript();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /********************************* type 1 *********************************/

    @Test
    public void type1BindReadsBatteryFromScanRecord() {
        bridge.actionBleBindDevice(TYPE1, 1);
        DialogRoundTrip.run(main, DialogLoRaWanAct.class);
        assertTrue(js(), js().startsWith("javascript:receiveBleBindResult("));
        assertTrue(js(), js().contains("\"result\":\"SUCCESS\""));
        assertTrue(js(), js().contains("\"power\":\"80\""));
    }

    @Test
    public void type1LockStateFollowsTheLock() {
        bridge.actionBleLockState(TYPE1, 1);
        DialogRoundTrip.run(main, DialogLoRaWanAct.class);
        assertEquals("javascript:receiveBleLockStateResult('SUCCESS','蓝牙锁已关闭','00005E005301','1')", js());

        Locks.find("00:00:5E:00:53:01").closed = false;
        bridge.actionBleLockState(TYPE1, 1);
        DialogRoundTrip.run(main, DialogLoRaWanAct.class);
        assertEquals("javascript:receiveBleLockStateResult('FAILED','蓝牙锁未关闭','00005E005301','1')", js());
    }

    @Test
    public void type1UnlockOpensTheLock() {
        bridge.actionBleUnlock(TYPE1, 1);
        DialogRoundTrip.run(main, DialogLoRaWanAct.class);
        assertEquals("javascript:receiveBleUnlockResult('SUCCESS','00005E005301','1','开锁成功')", js());
        assertFalse(Locks.find("00:00:5E:00:53:01").closed);
    }

    @Test
    public void type1UnknownMacIsNotFound() {
        bridge.actionBleBindDevice("00005E0053FF", 1);
        BleResult result = DialogRoundTrip.run(main, DialogLoRaWanAct.class);
        assertEquals("未找到设备", result.getMsg());
        assertTrue(js(), js().contains("\"result\":\"FAILED\""));
        assertTrue(js(), js().contains("未找到设备"));
    }

    /********************************* type 3 *********************************/

    @Test
    public void type3BindReadsBatteryFromBaseReply() {
        bridge.actionBleBindDevice(TYPE3, 3);
        DialogRoundTrip.run(main, DialogLoRaBle4SAct.class);
        assertTrue(js(), js().startsWith("javascript:receiveBleBindResult("));
        assertTrue(js(), js().contains("绑定成功"));
        assertTrue(js(), js().contains("\"power\":\"70\""));
    }

    @Test
    public void type3LockStateFollowsTheLock() {
        bridge.actionBleLockState(TYPE3, 3);
        assertEquals("關鎖成功", DialogRoundTrip.run(main, DialogLoRaBle4SAct.class).getMsg());
        assertEquals("javascript:receiveBleLockStateResult('SUCCESS','蓝牙锁已关闭','000012345678','3')", js());

        Locks.find("00:00:12:34:56:78").closed = false;
        bridge.actionBleLockState(TYPE3, 3);
        assertEquals("開鎖失敗", DialogRoundTrip.run(main, DialogLoRaBle4SAct.class).getMsg());
        assertEquals("javascript:receiveBleLockStateResult('FAILED','蓝牙锁未关闭','000012345678','3')", js());
    }

    // callBleConnection(mac, 3, 2): connect, notify, MTU, ELOCK written by MainActivity itself
    private void unauthorisedOpen() {
        bridge.callBleConnection(TYPE3, 3, 2);
        DialogRoundTrip.grant(main);
        idle(1000);
    }

    @Test
    public void type3UnauthorisedConnectionOpensTheLock() {
        unauthorisedOpen();
        assertTrue(js(), js().startsWith("javascript:callBleConnectResult("));
        assertTrue(js(), js().contains("未授權開鎖成功"));
        assertFalse(Locks.find("00:00:12:34:56:78").closed);
    }

    @Test
    public void type3UnauthorisedOpenTimesOutAfter30s() {
        unauthorisedOpen();
        idle(28000);
        assertTrue(js(), js().contains("未授權開鎖成功"));
        idle(2000);
        assertTrue(js(), js().startsWith("javascript:callBleConnectResult("));
        assertTrue(js(), js().contains("开锁失败"));
    }

    @Test
    public void type3OpenLaunchedByMacConnectsAndWrites() {
        DialogLoRaBle4SAct.launch(main, "00:00:12:34:56:78", 3, "open");
        assertEquals("open", DialogRoundTrip.run(main, DialogLoRaBle4SAct.class).getType());
        assertFalse(Locks.find("00:00:12:34:56:78").closed);
    }

    // a refused MTU or a failed query write ends the dialog with a result instead of leaving it open
    @Test
    public void type3RefusedMtuOrQueryWriteReportsFailure() {
        BleDevice notConnected = new BleDevice("00:00:12:34:56:78", "Ble4SLock", null);
        DialogLoRaBle4SAct.launch(main, "00:00:12:34:56:78", 3, "bind");
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        DialogLoRaBle4SAct mtu = Robolectric.buildActivity(DialogLoRaBle4SAct.class, intent).setup().get();
        mtu.setMtu(notConnected);
        DialogLoRaBle4SAct query = Robolectric.buildActivity(DialogLoRaBle4SAct.class, intent).setup().get();
        query.queryInfo(notConnected);
        idle(500);
        assertTrue(mtu.isFinishing());
        assertTrue(query.isFinishing());
        assertEquals("连接设备失败", ((BleResult) shadowOf(mtu).getResultIntent().getSerializableExtra("result")).getMsg());
    }

    @Test
    public void type3AuthorisedConnectionThenUnlock() {
        bridge.callBleConnection(TYPE3, 3, 1);
        DialogRoundTrip.grant(main);
        idle(1000);
        assertTrue(js(), js().contains("連接設備成功"));
        assertTrue(Locks.find("00:00:12:34:56:78").closed);

        bridge.actionBleUnlock(TYPE3, 3);
        DialogRoundTrip.run(main, DialogLoRaBle4SAct.class);
        // launchWithDevice puts no DEVICE_TYPE, so the dialog reports its default type
        assertTrue(js(), js().startsWith("javascript:receiveBleUnlockResult('SUCCESS','000012345678',"));
        assertTrue(js(), js().endsWith("'開鎖成功')"));
        assertFalse(Locks.find("00:00:12:34:56:78").closed);
    }

    /********************************* cards (type 1) *********************************/

    private static List<String> cards(String area) {
        return ((LoRaWanLock) Locks.find("00:00:5E:00:53:01")).cards.get(area);
    }

    @Test
    public void bindCardGoesToFirstAreaWithRoom() {
        // this card comes escaped in the area's reply (7d 02, 7d 01), and makes the write frame's checksum 7e
        cards("1").add("00007e7d00000025");
        bridge.actionBleBindCard(TYPE1, 1, "12345678");
        DialogRoundTrip.run(main, DialogLoRaWanBindCardAct.class);
        assertEquals("javascript:receiveBleBindCardResult('SUCCESS','绑卡成功','00005E005301','1')", js());
        assertEquals(25, cards("0").size());    // area 0 was full
        assertEquals(Arrays.asList("1000000000000101", "00007e7d00000025", "0000000012345678"), cards("1"));
    }

    @Test
    public void clearCardEmptiesTheArea() {
        bridge.actionBleClearCardData(TYPE1, 1, 0);
        DialogRoundTrip.run(main, DialogLoRaWanClearCardAct.class);
        assertEquals("javascript:receiveBleClearCardResult('SUCCESS','清理成功','00005E005301','1')", js());
        assertTrue(cards("0").isEmpty());
        assertEquals(1, cards("1").size());
    }

    @Test
    public void clearCardRefusesArea8() {
        bridge.actionBleClearCardData(TYPE1, 1, 8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("扇区号错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        Lock lock = Locks.find("00:00:5E:00:53:01");
        assertEquals(25, ((LoRaWanLock) lock).cards.get("0").size());
    }

    // one denied runtime permission refuses the job, although BLUETOOTH (asked first) is granted
    @Test
    public void deniedScanPermissionRefusesEveryLockJob() {
        String scan = "android.permission.BLUETOOTH_SCAN";
        String refused = "权限被拒绝，请打开蓝牙和定位权限";
        bridge.actionBleUnlock(TYPE1, 1);
        assertEquals(refused, DialogRoundTrip.run(main, DialogLoRaWanAct.class, scan).getMsg());
        bridge.actionBleLockState(TYPE3, 3);
        assertEquals(refused, DialogRoundTrip.run(main, DialogLoRaBle4SAct.class, scan).getMsg());
        bridge.actionBleBindCard(TYPE1, 1, "12345678");
        assertEquals(refused, DialogRoundTrip.run(main, DialogLoRaWanBindCardAct.class, scan).getMsg());
        bridge.actionBleClearCardData(TYPE1, 1, 0);
        assertEquals(refused, DialogRoundTrip.run(main, DialogLoRaWanClearCardAct.class, scan).getMsg());
        bridge.actionBleUnlock("00005E005303", 2);
        assertEquals(refused, DialogRoundTrip.run(main, DialogOmniAct.class, scan).getMsg());
        bridge.callBleConnection(TYPE3, 3, 2);
        DialogRoundTrip.answer(main, scan);
        idle(1000);
        assertTrue(js(), js().contains(refused));
        for (Lock lock : Locks.all()) {
            assertTrue(lock.mac, lock.closed);
        }
        assertEquals(25, cards("0").size());
        assertEquals(1, cards("1").size());
    }

    @Test
    public void changeDeviceWritesEachAreaAndRefusesUnreadableData() {
        bridge.actionBleChangeDevice(TYPE1, 1, "[{\"areaNo\":\"2\",\"cardNumber\":\"04a2b3c4\"},"
                + "{\"areaNo\":\"3\",\"cardNumber\":\"00 00 00 00 04 a2 b3 c5\"},{\"areaNo\":\"2\",\"cardNumber\":\"04a2b3c6\"}]");
        DialogRoundTrip.run(main, DialogLoRaWanChangeDeviceAct.class);
        assertEquals("javascript:receiveBleChangeDeviceResult('SUCCESS','更换设备成功','00005E005301','1')", js());
        assertEquals(Arrays.asList("0000000004a2b3c4", "0000000004a2b3c6"), cards("2"));
        assertEquals(Arrays.asList("0000000004a2b3c5"), cards("3"));

        bridge.actionBleChangeDevice(TYPE1, 1, "[{\"areaNo\":\"x\"}]");
        DialogRoundTrip.run(main, DialogLoRaWanChangeDeviceAct.class);
        assertEquals("javascript:receiveBleChangeDeviceResult('FAILED','卡数据有误','00005E005301','1')", js());
    }
}
