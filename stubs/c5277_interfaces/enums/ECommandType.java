// Stand-in for the host plug-in API's command types; the driver uses none.
package c5277_interfaces.enums;

public enum ECommandType {
}
