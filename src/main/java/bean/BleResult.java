/*
 * Serializable, which lets it travel as an Intent extra. Its getters and setters do no checks.
 * DialogOmniAct fills result, msg, lockStatus, mac, deviceType, type and power; on that path code,
 * data, rssi and authority keep their defaults of 0 or null. Callers compare result and type as
 * strings, so the exact spellings in the field comments matter.
 */
package bean;

import java.io.Serializable;

// 蓝牙操作结果，对话框放在 extra "result" 里返回 MainActivity
public class BleResult implements Serializable {
    private String result; // SUCCESS / FAILED
    private String msg;
    /**
     * Holds display text rather than a flag: DialogOmniAct writes the closed or not-closed message
     * from its lockClosed field, even for open and for failures.
     */
    private String lockStatus;
    private String mac;
    /**
     * Copied from the DEVICE_TYPE extra; DialogOmniAct uses 2 when the extra is absent.
     */
    private int deviceType;
    private String type; // open, bind, bindcard, clearcard, changedevice, querystate, collection
    /**
     * Battery as a decimal string; DialogOmniAct reports "0" when no state reply was read.
     */
    private String power; // 电量
    private int code;
    private String data;
    private int rssi;
    private int authority;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(String lockStatus) {
        this.lockStatus = lockStatus;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getAuthority() {
        return authority;
    }

    public void setAuthority(int authority) {
        this.authority = authority;
    }
}
