// Stand-in for the host's utilities: the hex dump of a byte array.
package c5277_interfaces;

public class Utils {
    public static String printHexBinary(byte[] _data) {
        StringBuilder sb = new StringBuilder();
        for(byte b : _data) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
