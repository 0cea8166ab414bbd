/*
 * Helpers for frames handled as arrays of two-character lowercase hex strings. Bytes are split
 * into that form, and escape pairs that start with 7d are either folded back or produced. The
 * remaining methods convert between hex text, binary text and integers.
 */
package utils;

import java.util.ArrayList;

// 十六进制工具：帧数据的拆分、转义还原、格式化
public class HexUtil {

    // 每个字节转为两位小写十六进制
    public static String[] bytesToHexArray(byte[] bytes) {
        String[] arr = new String[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff prints negative bytes as their unsigned value, so -1 becomes "ff"
            // and not "ffffffff".
            arr[i] = String.format("%02x", bytes[i] & 0xff);
        }
        return arr;
    }

    // 还原转义：7d 02 -> 7e，7d 01 -> 7d
    public static String[] unescapeFrame(String[] arr) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < arr.length; i++) {
            // Each matched pair consumes two entries through the extra i++. For example, 7d 02 01
            // becomes 7e 01, while a lone trailing 7d, or a 7d followed by any other byte, is
            // copied unchanged.
            if (arr[i].equalsIgnoreCase("7d") && i + 1 < arr.length && arr[i + 1].equals("02")) {
                list.add("7e");
                i++;
            } else if (arr[i].equalsIgnoreCase("7d") && i + 1 < arr.length && arr[i + 1].equals("01")) {
                list.add("7d");
                i++;
            } else {
                list.add(arr[i]);
            }
        }
        return list.toArray(new String[0]);
    }

    // 转义一个字节：7e -> 7d 02，7d -> 7d 01（校验和与帧内容一样转义）
    public static String escapeByte(String hex) {
        if (hex.equalsIgnoreCase("7e")) {
            return "7d 02";
        } else if (hex.equalsIgnoreCase("7d")) {
            return "7d 01";
        }
        return hex;
    }

    // 电量限制在 0-100
    public static String formatPower(int power) {
        // Clamps the value: -5 gives "0" and 150 gives "100".
        return String.valueOf(Math.max(0, Math.min(100, power)));
    }

    // 十六进制转 8 位二进制字符串
    public static String hexToBinary(String hex) {
        // Example: "a" parses to 10, which is 1010 in binary and is padded to "00001010"; values
        // above ff give more than 8 digits because padLeft never shortens.
        return padLeft(Integer.toBinaryString(Integer.parseInt(hex, 16)), 8);
    }

    // "a1b2" -> ["a1", "b2"]
    public static String[] splitHex(String hex) {
        // A trailing odd character is dropped: "a1b" gives ["a1"].
        String[] arr = new String[hex.length() / 2];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = hex.substring(i * 2, i * 2 + 2);
        }
        return arr;
    }

    public static String bytesToHex(byte[] bytes) {
        return String.join("", bytesToHexArray(bytes));
    }

    // "0012" -> "00 12"
    public static String addSpaces(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                sb.append(" ");
            }
            sb.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return sb.toString();
    }

    // 左侧补 0 到 len 位
    public static String padLeft(String s, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < len; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    // 整数转小写十六进制，补足 digits 位
    public static String intToHex(int value, int digits) {
        // Negative values come out as eight hex digits from Integer.toHexString; for example, -1
        // gives "ffffffff" whatever digits is.
        return padLeft(Integer.toHexString(value), digits);
    }

    public static int hexToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }
}
