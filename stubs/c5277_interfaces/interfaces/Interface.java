// Stand-in for the host plug-in API's Interface, only passed through by the driver.
package c5277_interfaces.interfaces;

public class Interface {
}
