/*
 * Setter-only holder. With no getters, the code and MAC leave the object only through reflection,
 * for example JSON serialization.
 */
package bean;

/**
 * 扫码结果：设备编码和 MAC
 */
public class ScanResult {
    private String code;
    private String mac;

    public void setCode(String code) {
        this.code = code;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
