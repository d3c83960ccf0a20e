// Stand-in for the host plug-in API's log types.
package c5277_interfaces.enums;

public enum ELogType {
    DBG, ERR
}
