/*
 * Checksum over unsigned bytes: 0xff plus 0x02 sums to 257, and its low byte gives "01".
 */
package utils;

// 帧校验和：所有字节相加取低 8 位，两位小写十六进制
public class ChecksumUtil {

    public static String checksum(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) {
            sum += b & 0xff;
        }
        return String.format("%02x", sum & 0xff);
    }
}
