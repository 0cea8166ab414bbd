/*
 * Flow: launch passes the MAC, type and card JSON. onCreate sorts cards into areaCards, and the
 * permission result refuses to start when nothing was parsed. Inherited scanning and connecting
 * then reach enableNotify, which writes the first sector. Each reply is collected in receivedParts
 * until a 7e chunk ends it; status "00" removes that sector and writes the next, and an empty map
 * ends in success. The inherited timer, cards and serialNo are shared with the parent's addCard.
 */
package uni.UNI683BE87.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import model.CardInfo;
import utils.HexUtil;
import utils.LogUtil;

/**
 * Describe：弹出提示用户操作界面 - 更换设备
 * 把旧设备的卡片（H5 传来的 CardInfo JSON 数组）按扇区写入新设备：每个扇区一条 05 14 写入指令，
 * 上一个扇区回复 00 后再写下一个。扫描、连接、组帧和计时都沿用 DialogLoRaWanBindCardAct。
 */
public class DialogLoRaWanChangeDeviceAct extends DialogLoRaWanBindCardAct {

    // 待写入的卡片，按扇区号排序
    public TreeMap<Integer, ArrayList<CardInfo>> areaCards = new TreeMap<>();

    /**
     * context must be an Activity or the cast throws. The result returns to its onActivityResult
     * under request code 10000.
     */
    public static void launch(Context context, String mac, int deviceType, String data) {
        Intent intent = new Intent();
        intent.setClass(context, DialogLoRaWanChangeDeviceAct.class);
        intent.putExtra("DEVICE_MAC", mac);
        intent.putExtra("DEVICE_TYPE", deviceType);
        intent.putExtra("CARD_DATA", data);
        ((Activity) context).startActivityForResult(intent, 10000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already in place for anything the inherited onCreate
        // runs.
        resultType = "changedevice";
        super.onCreate(savedInstanceState);
        try {
            // A missing extra makes Gson return null and the loop throw. The catch below then
            // leaves the map empty, just as bad JSON does.
            CardInfo[] list = new Gson().fromJson(getIntent().getStringExtra("CARD_DATA"), CardInfo[].class);
            for (CardInfo info : list) {
                // A non-numeric sector throws NumberFormatException, which discards every card
                // parsed so far, not just this one.
                int area = Integer.parseInt(info.getAreaNo());
                // 卡号统一为 8 字节，空格分隔，与查询回复中的格式一致
                info.setCardNumber(HexUtil.addSpaces(HexUtil.padLeft(info.getCardNumber().replace(" ", ""), 16)));
                if (!areaCards.containsKey(area)) {
                    areaCards.put(area, new ArrayList<CardInfo>());
                }
                // Within a sector, cards keep their JSON order.
                areaCards.get(area).add(info);
            }
        } catch (Exception e) {
            LogUtil.log("卡数据解析失败：" + e.getMessage());
            // Cleared so that a partly built map is never written to the device.
            areaCards.clear();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty JSON array "[]" also lands here and fails before any scan or connection starts.
        if (areaCards.isEmpty()) {
            sendResult(false, "卡数据有误");
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onTimerEnd() {
        LogUtil.log("onTimerEnd：接收指令超时");
        sendResult(false, "更换设备超时");
    }

    @Override
    public void enableNotify(BleDevice device) {
        BleManager.getInstance().notify(device, serviceUuid, notifyUuid, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                LogUtil.log("開啟通知成功");
                // Writing starts only once notifications are on, so the device's reply cannot
                // arrive unheard.
                writeNextArea(device);
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                LogUtil.log("打开藍牙通知失败");
                sendResult(false, "连接设备失败");
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Cancelled on every chunk and restarted for 30 while the reply is incomplete, so
                // the limit applies to silence between chunks rather than to the whole reply.
                timer.cancel();
                String[] parts = HexUtil.bytesToHexArray(data);
                Collections.addAll(receivedParts, parts);
                // 7e 结尾才是完整的回复，否则重新计时，继续等分包
                if (!parts[parts.length - 1].equals("7e")) {
                    timer.start(30);
                    return;
                }
                String status = HexUtil.unescapeFrame(receivedParts.toArray(new String[0]))[15];
                // Cleared so the next sector's reply starts from an empty buffer.
                receivedParts.clear();
                if (status.equals("00")) {
                    // writeNextArea always writes firstEntry, so the entry removed here is exactly
                    // the sector that just answered "00".
                    areaCards.pollFirstEntry();
                    writeNextArea(device);
                } else {
                    // Any other status ends the whole run; the sectors after this one are never
                    // written.
                    sendResult(false, "扇区写入失败");
                }
            }
        });
    }

    // 写入下一个扇区；全部写完则返回成功
    public final void writeNextArea(BleDevice device) {
        // Example: sectors {3:[A,B], 7:[C]} first write sector 3. On "00" sector 7 is written with
        // the next serial number, and then the empty map reports success.
        Map.Entry<Integer, ArrayList<CardInfo>> entry = areaCards.firstEntry();
        if (entry == null) {
            sendResult(true, "更换设备成功");
            return;
        }
        // The inherited cards field is replaced per sector, so it holds only the list of the
        // sector being written.
        cards = entry.getValue();
        // Incremented once per sector, not per card: two sectors raise serialNo by 2 whatever
        // their card counts.
        serialNo += 1;
        addCard(device, entry.getKey(), serialNo);
    }
}
