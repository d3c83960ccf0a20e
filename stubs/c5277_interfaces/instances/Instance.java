// Stand-in for the host plug-in API's Instance, only passed through by the driver.
package c5277_interfaces.instances;

public class Instance {
}
