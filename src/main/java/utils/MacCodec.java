/*
 * Converts between a scanned 12-digit hex MAC and the lock code as decimal text.
 */
package utils;

// 扫码得到的 MAC 与锁编码的转换
public class MacCodec {

    // 12 位 MAC 的十六进制值转十进制文本（超出 int 会抛异常）
    public static String toCode(String mac12) {
        return String.valueOf(Integer.parseInt(mac12, 16));
    }

    // 是否为 12 位十六进制 MAC
    public static boolean isMac(String s) {
        // Separators fail the match: "AABBCCDDEEFF" passes and "AA:BB:CC:DD:EE:FF" does not.
        return s != null && s.matches("[0-9A-Fa-f]{12}");
    }
}
