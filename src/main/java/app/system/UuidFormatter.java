/*
 * Renders 16 bytes from a larger array as upper-case hex in the dashed 8-4-4-4-12 UUID layout.
 */
package app.system;

import strings.StringUtils;

import app.text.StringBuilderHelper;

public abstract class UuidFormatter {

    public static final byte[] DIGITS = "0123456789ABCDEF".getBytes();

    public static String formatUuid(byte[] data) {
        byte[] uuidPart = new byte[16];
        // Takes bytes 2 through 17 of data, so the array needs at least 18 bytes or arraycopy
        // throws IndexOutOfBoundsException.
        System.arraycopy(data, 2, uuidPart, 0, 16);

        byte[] hexBytes = new byte[32];
        for (int i = 0; i < 16; ++i) {
            // The mask drops the sign-extended bits from the shift, so byte 0xA5 (-91) yields
            // digits A and 5 instead of a negative index.
            int high = ((uuidPart[i] >> 4) & 0x0F);
            int low = (uuidPart[i] & 0x0F);
            hexBytes[i * 2] = DIGITS[high];
            hexBytes[i * 2 + 1] = DIGITS[low];
        }

        String hexString = new String(hexBytes);
        String uuid = StringBuilderHelper.newBuilder(StringUtils.concat(hexString.substring(0, 8), "-")).append(hexString.substring(8, 12)).toString();
        uuid = StringBuilderHelper.newBuilder(StringUtils.concat(uuid, "-")).append(hexString.substring(12, 16)).toString();
        uuid = StringBuilderHelper.newBuilder(StringUtils.concat(uuid, "-")).append(hexString.substring(16, 20)).toString();
        return StringBuilderHelper.newBuilder(StringUtils.concat(uuid, "-")).append(hexString.substring(20, 32)).toString();
    }
}
