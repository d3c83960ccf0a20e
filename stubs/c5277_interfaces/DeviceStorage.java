// Stand-in for the host plug-in API's DeviceStorage, only passed through by the driver.
package c5277_interfaces;

public class DeviceStorage {
}
