/*
 * Drives the door-sensor driver over TCP: each test starts a driver, writes raw packets to
 * localhost port 1024, waits until touch() reports new data, then reads the door state from
 * inquire() under KEY, which must also clear the touch flag.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;
import org.junit.Test;

import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

import static org.junit.Assert.*;

public class DoorSensorTest {
    /**
     * Measure key the state is stored under; with the stub's DATA_PORT id of 1 it is 0x01000000 |
     * 1 = 0x01000001.
     */
    private static final int KEY = 0x01000000 | EMeasureType.DATA_PORT.getId();

    private x000ax0001_dipexlab_door_sensor start() {
        x000ax0001_dipexlab_door_sensor driver = new x000ax0001_dipexlab_door_sensor(new LogHandler(), new DeviceStorage(), 0);
        // init with null arguments and empty params must succeed and leave the driver listening on
        // port 1024, which send relies on.
        assertEquals(EProcResult.OK, driver.init(null, null, new HashMap<>()));
        return driver;
    }

    private void send(int... _bytes) throws Exception {
        byte[] packet = new byte[_bytes.length];
        for(int i = 0; i < _bytes.length; i++) {
            packet[i] = (byte)_bytes[i];
        }
        // Each call opens a new connection and closes it after the flush, so one packet goes per
        // connection.
        try(Socket socket = new Socket("localhost", 1024)) {
            OutputStream out = socket.getOutputStream();
            out.write(packet);
            out.flush();
        }
    }

    private boolean touched(x000ax0001_dipexlab_door_sensor _driver) throws Exception {
        // Polls up to 100 times, 50 ms apart, so about five seconds at most before giving up.
        for(int i = 0; i < 100 && !_driver.touch(); i++) {
            Thread.sleep(50);
        }
        return _driver.touch();
    }

    private Object inquire(x000ax0001_dipexlab_door_sensor _driver) {
        HashMap<Integer, Object> measures = new HashMap<>();
        assertEquals(EProcResult.OK, _driver.inquire(measures, new HashMap<>()));
        assertFalse(_driver.touch());
        return measures.get(KEY);
    }

    @Test
    public void reportsLastValidDoorState() throws Exception {
        x000ax0001_dipexlab_door_sensor driver = start();
        // closed, open, then a bad state byte that must be skipped
        send(7, 0, 0, 0, 0, 0, 0, 0, 100, 1, 0, 0, 0, 30, 0, 0, 0, 0, 20, 2, 0, 0, 0, 10);
        // Of the record bytes 1, 0 and 2, the last valid one is 0, which must read as true.
        assertTrue(touched(driver));
        assertEquals(true, inquire(driver));
        send(7, 0, 0, 0, 0, 0, 0, 0, 110, 1, 0, 0, 0, 5);
        assertTrue(touched(driver));
        assertEquals(false, inquire(driver));
        // the host polls while a long packet is being decoded
        int[] packet = new int[9 + 5 * 49];
        packet[8] = 100;
        Thread sensor = new Thread(() -> {
            try {
                for(int i = 0; i < 200; i++) {
                    send(packet);
                }
            } catch(Exception e) {}
        });
        sensor.start();
        // No assertion here: the test fails only if inquire throws while the 200 packets arrive,
        // since sender errors are swallowed.
        while(sensor.isAlive()) {
            driver.inquire(new HashMap<>(), new HashMap<>());
        }
    }

    @Test
    public void reinitTakesThePortOver() throws Exception {
        x000ax0001_dipexlab_door_sensor first = start();
        x000ax0001_dipexlab_door_sensor second = start();
        send(7, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 0, 10);
        assertTrue(touched(second));
        // The first driver must not see the packet once the second init has taken the same port.
        assertFalse(first.touch());
        assertEquals(true, inquire(second));
    }

    @Test
    public void execAndInfoAreUnsupported() {
        x000ax0001_dipexlab_door_sensor driver = new x000ax0001_dipexlab_door_sensor(new LogHandler(), new DeviceStorage(), 0);
        assertEquals(EProcResult.UNSUPPORTED, driver.exec(null, 0, new byte[0]));
        assertEquals(EProcResult.UNSUPPORTED, driver.info(new DeviceInfo(), false));
    }
}
