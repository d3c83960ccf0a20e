// Stand-in for the host program: loads the driver and polls it once a second.
package host;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.EProcResult;
import root.x000ax0001_dipexlab_door_sensor;

import java.util.HashMap;
import java.util.Map;

public class Host {
    public static void main(String[] _args) throws Exception {
        x000ax0001_dipexlab_door_sensor driver = new x000ax0001_dipexlab_door_sensor(new LogHandler(), new DeviceStorage(), 0);
        if(EProcResult.OK != driver.init(null, null, new HashMap<>())) {
            System.exit(1);
        }
        while(true) {
            Thread.sleep(1000);
            if(driver.touch()) {
                HashMap<Integer, Object> measures = new HashMap<>();
                driver.inquire(measures, new HashMap<>());
                for(Map.Entry<Integer, Object> measure : measures.entrySet()) {
                    System.out.println(String.format("0x%08x %s", measure.getKey(), measure.getValue()));
                }
            }
        }
    }
}
