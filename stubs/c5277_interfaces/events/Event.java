// Stand-in for the host plug-in API's Event, only passed through by the driver.
package c5277_interfaces.events;

public class Event {
}
