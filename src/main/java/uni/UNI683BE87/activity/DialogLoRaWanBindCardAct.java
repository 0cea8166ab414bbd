/*
 * Binds a card number to a Bluetooth LE device in a dialog activity and reports the outcome to the
 * caller as a BleResult extra. After the Bluetooth checks and a permission request, it scans for
 * and connects to the one MAC passed in and enables notifications. It then writes a query frame
 * for one area and parses the reply. A full area advances areaNo and is queried in turn, while the
 * first area with room has its existing cards plus the new one written back in a bind frame. Each
 * successful write starts the shared timer and incoming packets cancel it, so a silent device ends
 * in failure through onTimerEnd; commandType, cards, receivedParts, areaNo and serialNo are shared
 * between the notify callback and the frame builders.
 */
package uni.UNI683BE87.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import bean.BleResult;
import model.CardInfo;

import utils.ChecksumUtil;
import utils.CountDownHelper;
import utils.HexUtil;
import utils.LogUtil;

import permission.PermissionRequester;

import uni.UNI683BE87.R;

import java.util.ArrayList;

/**
 * Implements CountDownHelper.Callback so the reply timeout started after each write, or after a
 * partial packet, ends in onTimerEnd.
 */
public class DialogLoRaWanBindCardAct extends Activity implements CountDownHelper.Callback {
    /**
     * Service holding both characteristics below: command frames go to the write characteristic
     * and reply packets arrive on the notify characteristic.
     */
    public String serviceUuid = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public String writeUuid = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public String notifyUuid = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * Reply timeout shared by both commands; started after each successful write and each
     * non-final packet, cancelled by any packet and in onDestroy.
     */
    public CountDownHelper timer;

    /**
     * Used as the scan filter, compared exactly against scanned MACs, and split on colons into
     * frame bytes.
     */
    public String deviceMac;
    /**
     * Not used in any frame; it is only echoed back in the result, defaulting to 1 when the extra
     * is missing.
     */
    public int deviceType;
    /**
     * Padded with padLeft to width 16 and spaced with addSpaces before it becomes the new entry in
     * cards.
     */
    public String cardNumber;
    /**
     * Area being queried; starts at 0 and grows by one each time a reply reports a full area, and
     * goes into each frame as one byte.
     */
    public int areaNo = 0x00;
    /**
     * Serial for the next frame, written as two bytes; the first query uses 0x1234 and each later
     * command uses the previous value plus one.
     */
    public int serialNo = 0x1234;
    /**
     * An area with fewer bound cards than this receives the new card; the device-wide limit in the
     * reply parser is eight times this, 200.
     */
    public int maxCardsPerArea = 25;
    /**
     * Cards of the area being examined as parsed from its query reply, plus the new card once one
     * is added; cleared when moving to the next area and sent whole by buildBindCommand.
     */
    public ArrayList<CardInfo> cards = new ArrayList<>();

    /**
     * Tells the notify callback how to parse the next complete reply; queryCards and addCard set
     * it before writing.
     */
    public String commandType = "TYPE_QUERY";
    /**
     * Hex byte strings from packets that did not end in 7e, kept in arrival order until the
     * closing packet arrives.
     */
    public ArrayList<String> receivedParts = new ArrayList<>();

    /**
     * The result type handed back to MainActivity; DialogLoRaWanChangeDeviceAct reports as changedevice.
     */
    public String resultType = "bindcard";

    /**
     * Launches the dialog with request code 10000 and the three extras read back in onCreate;
     * context must be an Activity, since it is cast to one to receive the result.
     */
    public static void start(Context context, String deviceMac,int deviceType, String cardNumber) {
        Intent intent = new Intent();
        intent.setClass(context, DialogLoRaWanBindCardAct.class);
        intent.putExtra("DEVICE_MAC", deviceMac);
        intent.putExtra("DEVICE_TYPE", deviceType);
        intent.putExtra("CARD_NUMBER", cardNumber);
        ((Activity)context).startActivityForResult(intent, 10000);
    }

    @Override
    public void onTimerTick(int millisUntilFinished) { }

    @Override
    public void onTimerStart(int millisUntilFinished) { }

    @Override
    public void onTimerEnd() {
        LogUtil.log("onTimerEnd：接收指令超时");
        sendResult(false, "绑卡失败");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFinishOnTouchOutside(false);

        deviceMac = getIntent().getStringExtra("DEVICE_MAC");
        deviceType = getIntent().getIntExtra("DEVICE_TYPE",1);
        cardNumber = getIntent().getStringExtra("CARD_NUMBER");

        setContentView(R.layout.activity_dialog);

        timer = new CountDownHelper(this);

        checkBluetooth();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1000, the one checkBluetooth uses, is handled; other codes fall
        // through the switch.
        switch (requestCode) {
            case 1000:
                // Scanning starts only when every requested permission is granted.
                if (PermissionRequester.allGranted(grantResults)) {
                    startScan();
                } else {
                    LogUtil.log("拒绝");
                    sendResult(false, "权限被拒绝，请打开蓝牙和定位权限");
                }
                break;
        }
    }

    /**
     * Subscribes to reply packets first; the first query for the current areaNo and serialNo is
     * written only after the subscription succeeds, and failure to subscribe ends the bind.
     */
    public void enableNotify(BleDevice device) {
        LogUtil.log("actionNotify");
        BleManager.getInstance().notify(device, serviceUuid, notifyUuid, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                LogUtil.log("開啟通知成功");
                queryCards(device, areaNo, serialNo);
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                LogUtil.log("打开藍牙通知失败");
                sendResult(false, "连接设备失败");
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Null or empty packets are ignored and leave the timer running.
                if (data != null && data.length > 0) {
                    // Any packet stops the reply timeout; a partial one starts it again below while
                    // the rest of the reply is awaited.
                    timer.cancel();

                    // The packet becomes one hex string per byte, the form in which replies are
                    // buffered and indexed below.
                    String hex = HexUtil.bytesToHex(data);
                    String[] parts = HexUtil.splitHex(hex);

                    // 打印回传数据
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < parts.length; i++) {
                        buffer.append(parts[i]).append(" ");
                    }
                    LogUtil.log("通知 回传数据：" + buffer.toString());

                    // 检测分包，7e结尾作 分包标志
                    String partsSection7e = parts[parts.length - 1];
                    // A packet counts as final whenever its last byte is 7e; anything else is
                    // buffered as part of a longer reply.
                    if (partsSection7e.toLowerCase().equals("7e")) {
                        // 添加最后一帧数据
                        for (int i = 0; i < parts.length; i++) {
                            receivedParts.add(parts[i]);
                        }

                        // The offsets below count bytes once the 7d escapes are undone,
                        // starting with the leading 7e at index 0.
                        String[] chunks = new String[receivedParts.size()];
                        for (int i = 0; i < receivedParts.size(); i++) {
                            chunks[i] = receivedParts.get(i);
                        }
                        chunks = HexUtil.unescapeFrame(chunks);
                        // 完成分包，接收了全部数据，清空数据
                        receivedParts.clear();

                        if (commandType.equals("TYPE_QUERY")) {
                            // Bytes 3 and 4 form a big-endian data length from which the card
                            // count below is derived.
                            int dataLen = Integer.valueOf(chunks[3] + chunks[4], 16);

                            LogUtil.log("数据长度：" + dataLen);
                            LogUtil.log("流水号：" + HexUtil.hexToInt(chunks[13] + chunks[14]));
                            String strAreaNo = chunks[15];
                            LogUtil.log("扇区号：" + strAreaNo);

                            // This local areaNo shadows the field, which is why the calls below
                            // name DialogLoRaWanBindCardAct.this.areaNo explicitly.
                            int areaNo = HexUtil.hexToInt(strAreaNo);
                            int areaBindCnt = HexUtil.hexToInt(chunks[16] + chunks[17]);
                            LogUtil.log("当前扇区绑卡数量：" + areaBindCnt);
                            int deviceBindCnt = HexUtil.hexToInt(chunks[18] + chunks[19]);
                            LogUtil.log("当前设备绑卡数量：" + deviceBindCnt);
                            // The device-wide count is checked before the area count, so at 200 or
                            // more bound cards the bind fails even if this area has room.
                            if (deviceBindCnt >= maxCardsPerArea*8) {
                                sendResult(false, "已达可绑卡数量上限");
                                return;
                            }

                            // 卡号数据解析
                            int cardCount = (dataLen - 7) / 10;
                            // The 7 subtracted matches the seven bytes read at indices 13 to 19,
                            // and each card takes 10 bytes from index 20; for dataLen 27, (27 - 7)
                            // / 10 = 2 cards at indices 20 to 29 and 30 to 39.
                            for (int c = 0; c < cardCount; c++) {
                                CardInfo info = new CardInfo();
                                int begin = c * 10 + 20;
                                StringBuilder cardNo = new StringBuilder();
                                // This StringBuilder shadows the int field serialNo only inside
                                // the loop; the serialNo += 1 after the loop updates the field.
                                StringBuilder serialNo = new StringBuilder();
                                // Bytes 0 and 1 become the serial as "xx xx" and bytes 2 to 9 the
                                // card number as eight space-separated bytes, the spaced form
                                // buildBindCommand appends unchanged.
                                for (int i = 0; i < 10; i++) {
                                    String item = chunks[begin + i];
                                    // 前2字节是流水号，其余是卡号数据
                                    if (i >= 2) {
                                        cardNo.append(item);
                                        if (i < 9) {
                                            cardNo.append(" ");
                                        }
                                    } else {
                                        serialNo.append(item);
                                        if (i == 0) {
                                            serialNo.append(" ");
                                        }
                                    }
                                }
                                String strCardNo = cardNo.toString();
                                LogUtil.log("扇区"+areaNo+"  cardNo["+c+"] = " + strCardNo);
                                info.setCardNumber(strCardNo);
                                info.setSerialNo(serialNo.toString());
                                // Entries read from the device are marked as existing; only the
                                // entry added below is new.
                                info.setNewCard(false);
                                info.setAreaNo(strAreaNo);
                                cards.add(info);
                            }
                            // 当前扇区未满则新增卡号，否则查询下一个扇区
                            if (areaBindCnt < maxCardsPerArea) {
                                // The new card's serial is its list position before adding; with 3
                                // cards parsed it gets 00 03, and the bind frame then carries 4
                                // entries.
                                CardInfo info = new CardInfo();
                                String hexNewCardNo = HexUtil.addSpaces(HexUtil.padLeft(cardNumber, 16));
                                info.setCardNumber(hexNewCardNo);
                                info.setSerialNo(HexUtil.addSpaces(HexUtil.intToHex(cards.size(), 4)));
                                info.setNewCard(true);
                                info.setAreaNo(strAreaNo);
                                cards.add(info);
                                LogUtil.log("新增卡号："+hexNewCardNo);
                                // The field advances so the bind uses a new serial; if area 0 has
                                // room after the first query at 0x1234, the bind goes out as
                                // 0x1235.
                                serialNo+=1;
                                addCard(device, DialogLoRaWanBindCardAct.this.areaNo, serialNo);
                            }else {
                                // For a full area its parsed cards are dropped and the next area
                                // is queried with the next serial, one query per area until one
                                // has room or the device limit is hit.
                                DialogLoRaWanBindCardAct.this.areaNo += 1;
                                serialNo += 1;
                                cards.clear();
                                queryCards(device, DialogLoRaWanBindCardAct.this.areaNo, serialNo);
                            }
                        }else if (commandType.equals("TYPE_ADD")) {
                            // Only the byte at index 15 of the bind reply is checked: 00 means
                            // success and any other value fails.
                            if (chunks[15].equals("00")) {
                                LogUtil.log("绑卡成功");
                                sendResult(true, "绑卡成功");
                            }else {
                                LogUtil.log("绑卡失败");
                                sendResult(false, "绑卡失败");
                            }
                        }
                    }else {
                        // 分包
                        for (int i = 0; i < parts.length; i++) {
                            // Non-final packets are appended in arrival order, so the final packet
                            // completes the frame in the same order.
                            receivedParts.add(parts[i]);
                        }
                        // 等待剩余分包，重新计时
                        timer.start(30);
                    }
                }
            }
        });
    }

    /**
     * Sends the query for one area; commandType is set before writing so its reply takes the query
     * branch, the timeout starts only after the write succeeds, and a failed write reports failure
     * and disconnects.
     */
    public final void queryCards(BleDevice device, int areaNo, int serialNo) {
        LogUtil.log("actionQueryByShanqu 扇区号："+ areaNo +"   流水号："+ HexUtil.addSpaces(HexUtil.intToHex(serialNo, 4)));
        commandType = "TYPE_QUERY";
        byte[] data = buildQueryCommand(device, areaNo, serialNo);
        BleManager.getInstance().write(device, serviceUuid, writeUuid, data, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                LogUtil.log("发送查询指令成功");
                timer.start(30);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                LogUtil.log("发送查询指令失敗");
                sendResult(false, "绑卡失败");
                BleManager.getInstance().disconnect(device);
            }
        });
    }

    /**
     * Sends the bind frame built from the whole cards list, existing entries and the new one; its
     * reply takes the TYPE_ADD branch.
     */
    public final void addCard(BleDevice device, int areaNo, int serialNo) {
        LogUtil.log("actionAddByShanqu 扇区号："+ areaNo +"   流水号："+ HexUtil.addSpaces(HexUtil.intToHex(serialNo, 4)));
        commandType = "TYPE_ADD";
        byte[] data = buildBindCommand(device, areaNo, serialNo);
        BleManager.getInstance().write(device, serviceUuid, writeUuid, data, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                LogUtil.log("发送绑卡指令成功");
                timer.start(30);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                LogUtil.log("发送绑卡指令失敗");
                sendResult(false, "绑卡失败");
                BleManager.getInstance().disconnect(device);
            }
        });
    }

    /**
     * Builds 05, command byte 14, a two-byte length, the MAC bytes, the serial sernum, the area
     * byte scnum, then each card as a two-byte index and its card bytes; the index written is the
     * list position i, not the serial parsed from the reply.
     */
    public final byte[] buildBindCommand(BleDevice device, int scnum, int sernum) {
        StringBuffer buffer = new StringBuffer();
        String deviceMac = device.getMac();
        // One area byte plus 10 bytes per card; 3 cards give 31, written as 00 1f.
        int cardDataLen = cards.size() * 10 + 1;
        String hexCardDataLen = HexUtil.addSpaces(HexUtil.intToHex(cardDataLen, 4));//卡号数据长度
        String type = "14";
        buffer.append("05").append(" ").append(type).append(" ").append(hexCardDataLen).append(" ");
        // Each colon-separated MAC pair is lowercased and becomes one frame byte, so AA:BB gives
        // aa bb.
        String[] macArray = deviceMac.split(":");
        for (int i = 0; i < macArray.length; i++) {
            buffer.append(macArray[i].toLowerCase()).append(" ");// mac地址
        }
        buffer.append(HexUtil.addSpaces(HexUtil.intToHex(sernum, 4))).append(" ");// 流水号

        buffer.append(HexUtil.intToHex(scnum, 2)).append(" ");

        for (int i = 0; i < cards.size(); i++) {
            CardInfo info = cards.get(i);
            buffer.append(HexUtil.addSpaces(HexUtil.intToHex(i, 4))).append(" ");// 编号
            buffer.append(info.getCardNumber());
            if (i < cards.size()-1) {
                buffer.append(" ");
            }
        }
        String hex = buffer.toString();
        // Splitting on spaces yields one hex byte per element, then 7e becomes 7d 02 and 7d
        // becomes 7d 01, so 7e appears only as the frame delimiter.
        String[] partition = hex.split(" ");
        ArrayList<String> arrayList = new ArrayList<>();
        for (int i = 0; i < partition.length; i++) {
            String item = partition[i].toLowerCase();
            if (item.equals("7e")) {
                arrayList.add("7d");
                arrayList.add("02");
            }else if (item.equals("7d")) {
                arrayList.add("7d");
                arrayList.add("01");
            }
            else {
                arrayList.add(item);
            }
        }

        // 计算校验和
        byte[] bytes = new byte[arrayList.size()];
        buffer = new StringBuffer();
        // The escaped bytes are rejoined as text for the frame and collected as bytes for the
        // checksum, so the checksum covers the body after escaping; values above 7f wrap to
        // negative bytes with the same bit pattern.
        for (int i = 0; i < arrayList.size(); i++) {
            buffer.append(arrayList.get(i));
            if (i != arrayList.size() - 1) {
                buffer.append(" ");
            }
            bytes[i] = (byte)(int)Integer.valueOf(arrayList.get(i), 16);
        }

        // The checksum is escaped like the payload, so a 7e checksum cannot end the frame early.
        String crc = HexUtil.escapeByte(ChecksumUtil.checksum(bytes));
        String full = "7e " + buffer.toString() + " " + crc + " " + "7e";
        LogUtil.log("发送的绑卡指令：" + full);

        // The finished hex text is converted byte by byte into the array written to the write
        // characteristic.
        String[] value = full.split(" ");
        byte[] command = new byte[value.length];
        for (int i = 0; i < command.length; i++) {
            command[i] = Integer.valueOf(value[i], 16).byteValue();
        }
        return command;
    }

    /**
     * Builds the query frame the same way as buildBindCommand, but with command byte 16, the fixed
     * length 00 01 for the single area byte, and no card entries.
     */
    public final byte[] buildQueryCommand(BleDevice device, int scnum, int sernum) {
        StringBuffer buffer = new StringBuffer();
        String deviceMac = device.getMac();
        String cardDataLen = "00 01";//卡号数据长度
        String type = "16";
        buffer.append("05").append(" ").append(type).append(" ").append(cardDataLen).append(" ");
        String[] macArray = deviceMac.split(":");
        for (int i = 0; i < macArray.length; i++) {
            buffer.append(macArray[i].toLowerCase()).append(" ");// mac地址
        }
        buffer.append(HexUtil.addSpaces(HexUtil.intToHex(sernum, 4))).append(" ");// 流水号
        buffer.append(HexUtil.intToHex(scnum, 2));

        String hex = buffer.toString();
        String[] partition = hex.split(" ");
        ArrayList<String> arrayList = new ArrayList<>();
        for (int i = 0; i < partition.length; i++) {
            String item = partition[i].toLowerCase();
            if (item.equals("7e")) {
                arrayList.add("7d");
                arrayList.add("02");
            }else if (item.equals("7d")) {
                arrayList.add("7d");
                arrayList.add("01");
            }
            else {
                arrayList.add(item);
            }
        }

        // 计算校验和
        byte[] bytes = new byte[arrayList.size()];
        buffer = new StringBuffer();
        for (int i = 0; i < arrayList.size(); i++) {
            buffer.append(arrayList.get(i));
            if (i != arrayList.size() - 1) {
                buffer.append(" ");
            }
            bytes[i] = (byte)(int)Integer.valueOf(arrayList.get(i), 16);
        }

        // As in the bind frame, the checksum is escaped so it cannot be read as the closing 7e.
        String crc = HexUtil.escapeByte(ChecksumUtil.checksum(bytes));
        String full = "7e " + buffer.toString() + " " + crc + " " + "7e";
        LogUtil.log("发送的查询指令：" + full);

        String[] value = full.split(" ");
        byte[] command = new byte[value.length];
        for (int i = 0; i < command.length; i++) {
            command[i] = Integer.valueOf(value[i], 16).byteValue();
        }
        return command;
    }

    /**
     * Scans only for deviceMac with a 30000 ms timeout and connects once it is found; connection
     * success leads to enableNotify, and failure or no match reports a failed result.
     */
    public final void startScan() {
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceMac(deviceMac)
                .setAutoConnect(false)
                .setScanTimeOut(30000L)// 扫描超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scanAndConnect(new BleScanAndConnectCallback() {

            @Override
            public void onScanStarted(boolean success) {
                LogUtil.log("开始扫描设备");
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                String mac = bleDevice.getMac();
                LogUtil.log("name = " + bleDevice.getName() + "   mac = " + bleDevice.getMac());
                // 识别mac地址后，结束扫描
                if (mac.equals(deviceMac)) {
                    // 结束扫描
                    BleManager.getInstance().cancelScan();
                }
            }

            @Override
            public void onScanFinished(BleDevice bleDevice) {
                LogUtil.log("扫描结束");
                // A null device means the scan ended without a match; otherwise connecting goes on
                // and its outcome arrives in onConnectFail or onConnectSuccess.
                if (bleDevice == null) {
                    sendResult(false, "未找到设备");
                }
            }

            @Override
            public void onConnectFail(final BleDevice bleDevice, BleException exception) {
                LogUtil.log("连接失败：code=" + exception.getCode() + "  msg=" + exception.getDescription());
                sendResult(false, "连接设备失败");
            }

            @Override
            public void onStartConnect() {
                LogUtil.log("开始连接");
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                LogUtil.log("连接成功");
                // The connection is used only once notifications are on; enableNotify sends the
                // first query.
                enableNotify(bleDevice);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // A disconnect reports nothing by itself; a command already written is then ended
                // by its running timer.
                LogUtil.log("断开连接");
            }
        });
    }

    /**
     * Fails before asking for permissions when BLE is unsupported or Bluetooth is off; otherwise
     * requests the permission set for the running Android version with code 1000, and scanning
     * waits for onRequestPermissionsResult.
     */
    public final void checkBluetooth() {
        if (!BleManager.getInstance().isSupportBle()) {
            LogUtil.log("手機不支持藍牙功能");
            sendResult(false, "手机不支持蓝牙功能");
            return;
        }

        // 檢測藍牙開關
        if (!BleManager.getInstance().isBluetoothEnabled()) {
            LogUtil.log("手機未開啟藍牙");
            sendResult(false, "手机未开启蓝牙");
            return;
        }

        ArrayList<String> permissionList = new ArrayList<>();
        // 根据android 版本，检测权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.BLUETOOTH);
            permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
            // 兼容安卓12 蓝牙权限
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);

            // 定位权限
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            permissionList.add(Manifest.permission.BLUETOOTH);
            permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
            // 定位权限
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }


        // 权限检查
        String[] permissions = permissionList.toArray(new String[0]);
        PermissionRequester.request(this, permissions, 1000);
    }



    /**
     * Success or failure travels inside the BleResult, not in the result code, which is RESULT_OK
     * either way, so the caller must read the result extra. The result is attached to this
     * activity's own launching intent, tagged with resultType, deviceMac and deviceType, and
     * finish runs 200 ms later through a Handler.
     */
    public final void sendResult(boolean success, String msg) {
        BleResult result = new BleResult();
        if (success) {
            result.setResult("SUCCESS");
        } else {
            result.setResult("FAILED");
        }
        result.setMsg(msg);
        result.setData("");
        result.setMac(deviceMac);
        result.setDeviceType(deviceType);
        result.setType(resultType);
        result.setCode(0);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent data = getIntent();
                data.putExtra("result", result);
                setResult(RESULT_OK, data);
                finish();
            }
        }, 200);
    }

}
