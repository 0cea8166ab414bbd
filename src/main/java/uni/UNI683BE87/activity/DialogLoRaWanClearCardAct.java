/*
 * Runs a dialog-style screen that clears one card on a Bluetooth LE device and returns the outcome
 * to the calling activity. onCreate reads the extras and checks Bluetooth support and state, then
 * requests permissions. Once they are granted, the activity scans for and connects to the given
 * MAC, enables notifications and, when they are on, writes one framed clear command built from
 * nodeList. Notification fragments collect in responseParts until one ends in 7e, and then byte 16
 * of the unescaped reply decides the result. A 30-second CountDownHelper covers silent gaps, and
 * every outcome leaves through finishWithResult.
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

import java.util.ArrayList;
import java.util.List;

import bean.BleResult;
import model.CardInfo;

import permission.PermissionRequester;

import utils.ChecksumUtil;
import utils.CountDownHelper;
import utils.HexUtil;
import utils.LogUtil;

import uni.UNI683BE87.R;

/**
 * Describe：弹出提示用户操作界面 - 清理卡片
 */

public class DialogLoRaWanClearCardAct extends Activity implements CountDownHelper.Callback {
    /****************************** 全局变量 **************************************/
    public String deviceMac;// 传递来的设备MAC地址
    /**
     * Falls back to 1 when the extra is absent.
     */
    public int deviceType;// 传递来的设备类型
    /**
     * launch always passes eight zeros here; onNotifySuccess pads it to the 8-byte card field.
     */
    public String cardNumber;// 传递来的卡片号
    /**
     * Sent as a single byte in the command and copied as a decimal string into the CardInfo.
     */
    public int areaNum = 0;// 传递来的扇区号

    /**
     * Started with 30 after a successful write and after each partial reply, and cancelled by any
     * non-empty notification and in onDestroy; if it runs out, onTimerEnd reports failure.
     */
    public CountDownHelper timer;// 接收指令超时计时器

    // 特征值
    public String serviceUuid = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";// 服务
    /**
     * Commands are written to this characteristic; replies arrive on notifyUuid, and both belong
     * to serviceUuid.
     */
    public String writeUuid = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";// 写特征
    public String notifyUuid = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";// 通知特征

    /**
     * Passed unchanged to every command as a 4-hex-digit field; nothing increments it.
     */
    public int serialNumber = 0x1234; // 流水号

    /**
     * Its size sets the parameter length, and each entry adds a group number and card number to
     * the command.
     */
    public ArrayList<CardInfo> nodeList = new ArrayList<>();// 需要清理的卡片列表

    /**
     * Holds reply bytes across notification fragments until a fragment ends with 7e; it is cleared
     * after each complete frame.
     */
    public ArrayList<String> responseParts = new ArrayList<>();// 回传数据字符数组

    /********************************* 启动入口 *******************************************/
    // 启动清理卡片弹框
    public static void launch(Context context, String mac, int deviceType, int areaNum) {
        // The context must be an Activity, because the cast below fails otherwise; the result
        // comes back under request code 10000.
        Intent intent = new Intent();
        intent.setClass(context, DialogLoRaWanClearCardAct.class);
        intent.putExtra("DEVICE_MAC", mac);
        intent.putExtra("DEVICE_TYPE", deviceType);
        intent.putExtra("CARD_NUMBER", "00000000");
        intent.putExtra("AREA_NUM", areaNum);
        ((Activity) context).startActivityForResult(intent, 10000);
    }

    /****************************** 计时回调 **************************************/
    @Override
    public void onTimerTick(int count) {

    }

    @Override
    public void onTimerStart(int count) {

    }

    @Override
    public void onTimerEnd() {
        // Reached when 30 seconds pass with no further notification after the write or after a
        // partial reply.
        LogUtil.log( "onTimerEnd：接收指令超时");
        finishWithResult(false, "清理失败");
    }

    /***********************************Activity生命周期******************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps outside taps from closing the dialog before a result is returned.
        setFinishOnTouchOutside(false);
        deviceMac = getIntent().getStringExtra("DEVICE_MAC");
        deviceType = getIntent().getIntExtra("DEVICE_TYPE", 1);
        cardNumber = getIntent().getStringExtra("CARD_NUMBER");
        areaNum = getIntent().getIntExtra("AREA_NUM", 0);
        setContentView(R.layout.activity_dialog);
        // Created before any path can call finishWithResult, because onDestroy calls timer.cancel
        // and needs a non-null timer.
        timer = new CountDownHelper(this);
        checkBluetoothPermissions();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the connection and releases the BleManager singleton whenever this screen closes,
        // whatever the outcome.
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
        timer.cancel();
    }

    /***********************************权限处理方法*******************************/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1000 matches the code used in checkBluetoothPermissions; other request codes are
        // ignored.
        switch (requestCode) {
            case 1000:
                // Every requested permission must be granted; any denial reports the refusal.
                if (PermissionRequester.allGranted(grantResults)) {
                    scanAndConnect();
                } else {
                    LogUtil.log( "拒绝");
                    finishWithResult(false, "权限被拒绝，请打开蓝牙和定位权限");
                }
                break;
        }
    }

    /********************************** 蓝牙连接设备流程管理 *********************************/
    /**
     * 扫描并连接指定设备
     */
    public final void scanAndConnect() {
        // 配置参数
        BleScanRuleConfig request = new BleScanRuleConfig.Builder()
                .setDeviceMac(deviceMac)
                .setAutoConnect(false)
                .setScanTimeOut(30000L)
                .build();
        // The rule is set on the shared singleton before scanning: it filters by the target MAC,
        // times out after 30 seconds and does not auto-connect.
        BleManager.getInstance().initScanRule(request);
        // 发起请求
        BleManager.getInstance().scanAndConnect(new BleScanAndConnectCallback() {
            @Override
            public void onScanning(BleDevice device) {
                String macAddress = device.getMac();
                LogUtil.log("name = " + device.getName() + "   mac = " + device.getMac());
                // Stops scanning as soon as the target MAC is seen.
                if (macAddress.equals(deviceMac)) {
                    BleManager.getInstance().cancelScan();
                }
            }

            @Override
            public void onScanStarted(boolean isSuccess) {
                LogUtil.log( "开始扫描设备");
            }

            @Override
            public void onConnectFail(BleDevice device, BleException exception) {
                LogUtil.log( "连接失败：code=" + exception.getCode() + "  msg=" + exception.getDescription());
                finishWithResult(false, "连接设备失败");
            }

            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                LogUtil.log( "连接成功");
                // Notifications are enabled before anything is written, so the reply cannot arrive
                // before the listener exists.
                enableNotifications(device);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // A disconnect is only logged; a pending timer still reports failure later.
                LogUtil.log( "断开连接");
            }

            @Override
            public void onStartConnect() {
                LogUtil.log( "开始连接");
            }

            @Override
            public void onScanFinished(BleDevice device) {
                LogUtil.log( "扫描结束");
                // A null device means the 30-second scan ended without finding the MAC.
                if (device == null) {
                    finishWithResult(false, "未找到设备");
                }
            }
        });
    }

    /**
     * 检查蓝牙权限
     */
    public final void checkBluetoothPermissions() {
        // 检查设备是否支持蓝牙
        if (!BleManager.getInstance().isSupportBle()) {
            LogUtil.log( "手機不支持藍牙功能");
            finishWithResult(false, "手机不支持蓝牙功能");
            // The return is needed because finishWithResult only finishes after 200 ms, and
            // without it the permission request would still be made.
            return;
        }
        // 检查蓝牙是否开启
        if (!BleManager.getInstance().isBluetoothEnabled()) {
            LogUtil.log( "手機未開啟藍牙");
            finishWithResult(false, "手机未开启蓝牙");
            return;
        }
        List<String> permissionList = new ArrayList<>();
        // On Android 12 (S) and later the scan, advertise and connect runtime permissions are
        // added; location is requested on both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.BLUETOOTH);
            permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            permissionList.add(Manifest.permission.BLUETOOTH);
            permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // The answer arrives in onRequestPermissionsResult under code 1000.
        PermissionRequester.request(this, permissionList.toArray(new String[0]), 1000);
    }


    /**********************************打开蓝牙通知******************************/
    public final void enableNotifications(BleDevice device) {
        LogUtil.log( "actionNotify");
        BleManager.getInstance().notify(device, serviceUuid, notifyUuid, new BleNotifyCallback() {
                    @Override
                    public void onCharacteristicChanged(byte[] value) {
                        // Empty notifications are ignored and do not cancel the timer.
                        if (value != null && value.length > 0) {
                            // Any non-empty notification stops the timeout; a fragment that does
                            // not finish the frame starts it again below.
                            timer.cancel();
                            String[] hexArray = HexUtil.splitHex(HexUtil.bytesToHex(value));

                            // 将hexArray数组合并成一个字符串
                            StringBuffer buffer = new StringBuffer();
                            for (int i = 0; i < hexArray.length; i++) {
                                buffer.append(hexArray[i]);
                                buffer.append(" ");
                            }
                            LogUtil.log( "通知 回传数据：" + buffer.toString());
                            //数组中最后一位为结束符7e字节则指令返回完全结束
                            if (hexArray[hexArray.length-1].toLowerCase().equals("7e")){
                                // 将本次指令返回的字符全部收集到responseParts中，再将其整理为一个数组
                                for(int i = 0;i < hexArray.length;i++){
                                    responseParts.add(hexArray[i]);
                                }
                                // Copies the collected bytes into an array: the earlier fragments
                                // first, then this one.
                                String[] fullResponse = new String[responseParts.size()];
                                for (int i = 0;i < responseParts.size();i++){
                                    fullResponse[i] = responseParts.get(i);
                                }
                                // 还原转义（7d 02 -> 7e，7d 01 -> 7d）后再按位置取值
                                fullResponse = HexUtil.unescapeFrame(fullResponse);
                                responseParts.clear();
                                //第16个字节为执行结果，00表示执行成功
                                if (fullResponse[15].equals("00")){
                                    LogUtil.log( "清理成功");
                                    finishWithResult(true, "清理成功");
                                }else{
                                    LogUtil.log( "清理失败");
                                    finishWithResult(false, "清理失败");
                                }
                            }else{
                                // 将本次指令返回的数据存起来
                                for(int i = 0;i < hexArray.length;i++){
                                    responseParts.add(hexArray[i]);
                                }
                                // 等待剩余分包，重新计时
                                timer.start(30);
                            }

                        }
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        LogUtil.log("打开藍牙通知失败");
                        // A notification failure is reported to the caller as a connection
                        // failure.
                        finishWithResult(false, "连接设备失败");
                    }

                    @Override
                    public void onNotifySuccess() {
                        LogUtil.log("開啟通知成功");
                        // 组装清理指令
                        // 步骤1：清空
                        nodeList.clear();
                        CardInfo node = new CardInfo();
                        // With the fixed "00000000" this becomes a 16-hex-digit (8-byte) card
                        // field, spaced into byte tokens for buildClearCommand.
                        node.setCardNumber(HexUtil.addSpaces(HexUtil.padLeft(cardNumber, 16)));
                        node.setClear(true);
                        node.setAreaNo(areaNum + "");
                        nodeList.add(node);
                        //发送清理指令
                        sendClearCommand(device, areaNum, serialNumber);
                    }
                }
        );
    }


    /*********************************发送清理指令****************************************/
    /**
     * 发送清理指令的方法
     *
     * @param device       蓝牙设备对象
     * @param areaNumber   扇区号
     * @param serialNumber 流水号
     */
    public final void sendClearCommand(BleDevice device, int areaNumber, int serialNumber) {
        // 日志输出操作信息
        LogUtil.log("actionAddByShanqu 扇区号：" + areaNumber + "   流水号：" + HexUtil.addSpaces(HexUtil.intToHex(serialNumber, 4)));

        // 构建指令并发送给蓝牙设备
        byte[] commandBytes = buildClearCommand(device, areaNumber, serialNumber);
        // The reply timeout starts only after the write succeeds.
        BleManager.getInstance().write(device, serviceUuid, writeUuid, commandBytes, new BleWriteCallback() {
            @Override
            public void onWriteFailure(BleException exception) {
                LogUtil.log("发送清理指令失敗");
                finishWithResult(false, "清理失败");
                // The failure is reported first, then the device is disconnected.
                BleManager.getInstance().disconnect(device);
            }

            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                LogUtil.log("发送清理指令成功");
                timer.start(30);
            }
        });
    }

    /*********************************构建清理指令***************************************/
    public final byte[] buildClearCommand(BleDevice device, int areaNumber, int serialNumber) {
        StringBuffer stringBuffer = new StringBuffer();
        String deviceMac = device.getMac();

        // Each node adds 10 bytes (a 2-byte group number and an 8-byte card number), plus 1 byte
        // for the area count; the MAC and serial number are not counted. One node gives 11,
        // written as 00 0b.
        int len = nodeList.size() * 10 + 1; // 参数长度

        String paramLenStr = HexUtil.addSpaces(HexUtil.intToHex(len, 4));
        // Command identifier bytes.
        stringBuffer.append("05 14").append(" ");// 指令信息
        stringBuffer.append(paramLenStr).append(" ");// 参数长度
        // 将 macAddress 按 ":" 分割成数组
        String[] macSplit = deviceMac.split(":");
        for (int i = 0; i < macSplit.length; i++) {
            stringBuffer.append(macSplit[i].toLowerCase()).append(" ");// 设备MAC地址
        }
        // 添加发送流水号和扇区数正式执行部分数据
        stringBuffer.append(HexUtil.addSpaces(HexUtil.intToHex(serialNumber, 4))).append(" ");// 发送流水号
        // The area number takes one byte (two hex digits).
        stringBuffer.append(HexUtil.intToHex(areaNumber, 2)).append(" ");// 扇区数
        // 添加分组号和8字节卡号
        for (int i = 0; i < nodeList.size(); i++) {
            CardInfo node = nodeList.get(i);
            // The group number is the node's index in nodeList, written as two bytes, so the first
            // node is 00 00.
            stringBuffer.append(HexUtil.addSpaces(HexUtil.intToHex(i, 4))).append(" ");// 分组号
            stringBuffer.append(node.getCardNumber());// 分组号对应的8字节卡号
            // Spaces go only between tokens, so every piece of the split below is a hex byte.
            if (i < nodeList.size() - 1) {
                stringBuffer.append(" ");
            }
        }
        // 转义7e和7d
        String[] split = stringBuffer.toString().split(" ");
        ArrayList<String> strings = new ArrayList<>();
        for (int i = 0; i < split.length; i++) {
            String s = split[i].toLowerCase();
            if (s.equals("7e")) {
                // 如果匹配到7e 则替换为7d 02
                strings.add("7d");
                strings.add("02");
            } else if (s.equals("7d")) {
                strings.add("7d");
                strings.add("01");
            } else {
                //不需要转义的内容直接添加
                strings.add(s);
            }
        }
        // Holds the escaped body as bytes, and the checksum is computed over this escaped form;
        // byteValue wraps values above 7f, so "ff" becomes -1.
        byte[] dataSon = new byte[strings.size()];// 字节数组
        StringBuffer bufferSon = new StringBuffer();
        for (int i = 0; i < strings.size(); i++) {
            bufferSon.append(strings.get(i));
            if (i != strings.size() - 1) {
                bufferSon.append(" ");
            }
            dataSon[i] = Integer.valueOf(strings.get(i), 16).byteValue();// 按十六进制解析为字节
        }
        // 计算校验和
        String strCheckSum = HexUtil.escapeByte(ChecksumUtil.checksum(dataSon));
        // 添加到bufferSon上
        String startFlag = "7e";
        String endFlag = "7e";
        // Frame layout: 7e, escaped body, checksum, 7e. With one node and nothing to escape, the
        // body has 23 bytes (2+2+6+2+1+2+8), so the frame has 26.
        String outBuffer = startFlag + " " + bufferSon.toString() + " " + strCheckSum + " " + endFlag;

        LogUtil.log("发送的清理指令：" + outBuffer);
        // 转为byte数组
        String[] array = outBuffer.split(" ");
        byte[] result = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            // Parses each hex token back into a byte for BleManager.write.
            result[i] = Integer.valueOf(array[i], 16).byteValue();
        }
        return result;
    }


    /**
     * 关闭窗口并返回结果
     *
     * @param success 操作是否成功
     * @param msg     需要返回的提示信息
     */
    public final void finishWithResult(boolean success, String msg) {
        final BleResult result = new BleResult();
        // The outcome travels in this string; the result code stays RESULT_OK in both cases.
        if (success) {
            result.setResult("SUCCESS");
        } else {
            result.setResult("FAILED");
        }
        result.setMsg(msg);
        result.setData("");
        result.setMac(deviceMac);
        result.setDeviceType(deviceType);
        result.setType("clearcard");
        result.setCode(0);

        // setResult and finish run 200 ms later through a Handler on the calling thread's looper,
        // so the caller must return without doing further work that depends on the activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The launch intent is reused, so the original extras go back along with the
                // result.
                Intent i = getIntent();
                i.putExtra("result", result);
                // RESULT_OK is returned for failures too; success or failure is carried
                // only by the result in the BleResult.
                setResult(RESULT_OK, i);
                finish();
            }
        }, 200);
    }
}
