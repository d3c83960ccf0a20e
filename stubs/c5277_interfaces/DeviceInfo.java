// Stand-in for the host plug-in API's DeviceInfo, only passed through by the driver.
package c5277_interfaces;

public class DeviceInfo {
}
