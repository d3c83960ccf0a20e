// Stand-in for the host plug-in API's call results.
package c5277_interfaces.enums;

public enum EProcResult {
    OK, FAULT, UNSUPPORTED
}
