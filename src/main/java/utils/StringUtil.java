/*
 * String helpers for the empty check, MAC text in colon-separated and bare uppercase forms,
 * uppercase hex for NFC card IDs, and unescaping of backslash-u sequences.
 */
package utils;

// 字符串工具
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // "AABBCCDDEEFF" -> "AA:BB:CC:DD:EE:FF"
    public static String formatMac(String mac) {
        StringBuilder sb = new StringBuilder();
        // An odd length leaves a short last group: "ABC" gives "AB:C".
        for (int i = 0; i < mac.length(); i += 2) {
            if (i > 0) {
                sb.append(":");
            }
            sb.append(mac, i, Math.min(i + 2, mac.length()));
        }
        return sb.toString().toUpperCase();
    }

    // 返回给页面的 MAC：去掉冒号，大写
    public static String toDisplayMac(String mac) {
        if (mac == null) {
            return "";
        }
        return mac.replace(":", "").toUpperCase();
    }

    // 字节转大写十六进制（NFC 卡号）
    public static String toHex(byte[] bytes) {
        return HexUtil.bytesToHex(bytes).toUpperCase();
    }

    // 还原 unicode 转义（反斜杠 u 加 4 位十六进制），null 返回 null
    public static String convert(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            // Only a complete sequence of backslash, u and four hex digits is converted; a shorter
            // or non-hex tail is copied one character at a time. Example: backslash, u, 0041, then
            // b gives "Ab".
            if (s.startsWith("\\u", i) && i + 6 <= s.length()
                    && s.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                sb.append(s.charAt(i));
                i++;
            }
        }
        return sb.toString();
    }
}
