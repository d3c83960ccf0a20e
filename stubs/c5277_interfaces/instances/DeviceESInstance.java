// Stand-in for the host plug-in API's base class of a device driver.
package c5277_interfaces.instances;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

public class DeviceESInstance {
    protected LogHandler lh;
    protected String version;
    protected Interface iface;
    protected HashMap<Integer, String> params;

    public DeviceESInstance(LogHandler _lh, DeviceStorage _storage, long _timeDelta) {
        lh = _lh;
    }

    protected void log(ELogType _type, Exception _ex) {
        lh.log(_type, toString(), _ex.toString());
    }
}
