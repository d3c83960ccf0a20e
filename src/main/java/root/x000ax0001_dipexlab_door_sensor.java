/*
 * Runs a background TCP listener on port 1024 that receives door sensor packets, turns each valid
 * entry into an open or closed record, and keeps the latest state. The listener thread sits in a
 * static field, so init on any instance stops the running listener and starts a new one tied to
 * that instance. The listener thread and the polling side share the records and state through this
 * instance's monitor. touch reports whether records are pending, and inquire publishes the current
 * state and clears them.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceESInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;

public class x000ax0001_dipexlab_door_sensor extends DeviceESInstance {
    
    /**
     * Filled by the listener thread and emptied by inquire, always under this instance's lock.
     */
    private LinkedList<Record> records = new LinkedList<>();
    /**
     * Starts as false, so inquire reports not open until a packet says otherwise.
     */
    private Boolean isOpen = false;  
    /**
     * Static, so a single field holds the listener for all instances, and only one listener can
     * hold the port at a time.
     */
    private static TCPserver tcpServer = null;
    /**
     * Wall-clock milliseconds at which the last packet longer than the 9-byte header arrived.
     */
    private long timestamp;
    
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
        return EProcResult.UNSUPPORTED;
    }
    
    /**
     * One entry from a packet, where time holds uptime minus the entry's timestamp plus delay.
     */
    class Record {    
        boolean isOpen;
        long time;
        
        Record(boolean _isOpen, long _time) {
            isOpen = _isOpen;
            time = _time;
        }
        
        boolean isOpen() {
            return isOpen;
        }
        
        long getTime() {
            return time;
        }
    }
    
    /**
     * Handles one connection at a time and reads one packet of up to 256 bytes from each.
     */
    class TCPserver extends Thread
    {
        private ServerSocket serverSocket = null;
        private Socket socket = null;
        private byte[] buffer = new byte[256];
        private boolean enabled = true;
        
        TCPserver() throws IOException {
            // Binding here means a port still in use throws before the thread starts, and init
            // then returns FAULT.
            serverSocket = new ServerSocket(1024);
            setName("TCPserver");
            start();
        }
        
        @Override
        public void run() {
            lh.log(ELogType.DBG, toString(), "TCP server started");
            while(enabled) {
                // Cleared on each pass so the close after the try never touches a connection from
                // an earlier pass.
                socket = null;
                try {
                    socket = serverSocket.accept();
                    lh.log(ELogType.DBG, toString(), "TCP server accepted connection:" + socket.toString());
                    // A client that sends nothing for five seconds makes read throw, which frees
                    // the listener for the next connection.
                    socket.setSoTimeout(5000);
                    // Only the bytes from this single read are parsed, and read returns -1 at end
                    // of stream, which the size checks skip.
                    int size = socket.getInputStream().read(buffer);
                    lh.log(ELogType.DBG, toString(), Integer.toString(size));
                    
                    if(0 < size) {
                        byte[] tmp = new byte[size];
                        System.arraycopy(buffer, 0, tmp, 0, size);       
                        lh.log(ELogType.DBG, toString(), "[" + Integer.toString(size) + "]" + Utils.printHexBinary(tmp));
                    }
                    
                    // Packet: uid (1 byte), delay (4), uptime (4), then 5-byte entries of state (1) and timestamp (4)
                    if(9 < size) {
                        timestamp = System.currentTimeMillis();
                        
                        int uid = buffer[0] & 0xff;
                        // Big-endian, so bytes 00 00 01 F4 give 0x100 + 0xF4 = 500.
                        int delay = ((buffer[1] & 0xff) * 0x1000000) + ((buffer[2] & 0xff) * 0x10000) + ((buffer[3] & 0xff) * 0x100) + (buffer[4] & 0xff);
                        int uptime = ((buffer[5] & 0xff) * 0x1000000) + ((buffer[6] & 0xff) * 0x10000) + ((buffer[7] & 0xff) * 0x100) + (buffer[8] & 0xff);
                        
                        lh.log(ELogType.DBG, toString(), "uid:" +  Integer.toString(uid) + ", delay:" + Integer.toString(delay) + ", uptime:" + Integer.toString(uptime) );
                        
                        // The bound i + 4 < size admits only complete 5-byte entries: with size 17
                        // the entry at 9 is read, and the 3 bytes at 14 are ignored.
                        for(int i = 9; i + 4 < size; i += 5) {
                            byte closed = buffer[i];
                        
                            // Entries with any other state byte are dropped and leave isOpen
                            // unchanged.
                            if(0 == closed || 1 == closed) {
                                // Example: uptime 10000, entry timestamp 4000 and delay 500 give
                                // 10000 - 4000 + 500 = 6500.
                                int time = uptime - (((buffer[i + 1] & 0xff) * 0x1000000) + ((buffer[i + 2] & 0xff) * 0x10000) + ((buffer[i + 3] & 0xff) * 0x100) + (buffer[i + 4] & 0xff)) + delay;
                                // Locks the outer instance, the same monitor that the synchronized
                                // inquire and touch hold.
                                synchronized(x000ax0001_dipexlab_door_sensor.this) {
                                    records.add(new Record(closed == 0, time));
                                    // The last valid entry in a packet sets the current state, and
                                    // state 0 means open.
                                    isOpen = (closed == 0);
                                }
                                lh.log(ELogType.DBG, toString(), "is_open:" + isOpen.toString() + ", time ago:" + Integer.toString(time));
                            }
                        }
                    }    
                } catch (Exception ex) {
                    log(ELogType.ERR, ex);
                    try { socket.close(); } catch(Exception e) {}
                }
                // Closes each connection after its one packet, whether parsing succeeded or
                // failed.
                try { if(null != socket) socket.close(); } catch(Exception e) {}
            }
            lh.log(ELogType.DBG, toString(), "TCP server stopped");
        }
        
        /**
         * Closing the server socket makes a blocked accept throw, so run logs it, sees enabled
         * false and exits, which lets the join in init return.
         */
        public void disable() {
            enabled = false;
            if(null != serverSocket) {
                try { serverSocket.close(); } catch(Exception e) {}
                serverSocket = null;
            }
            if(null != socket) {
                try { socket.close(); } catch(Exception e) {}
                socket = null;
            }
        }
    }
    
    public x000ax0001_dipexlab_door_sensor(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta);
        version = "0.0.1";
    }
    
    public EProcResult init(Instance _parentInstance, Interface _iface, HashMap<Integer, String> _params){
        iface = _iface;
        params = _params;
        
        try {
            // The old listener must release port 1024 before a new one can bind it.
            if(null != tcpServer) {
                tcpServer.disable();                
                tcpServer.join();
                tcpServer = null;
            }        
            tcpServer = new TCPserver();
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            return EProcResult.FAULT;
        }
        return EProcResult.OK;
    }

    public synchronized EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        if(!records.isEmpty()) {
            int counter = 1;
            for(Record record : records) {
                long recordTimestamp = timestamp - record.getTime();    
                counter++;
            }
        }
        
        if(null != isOpen) {
            // The state is published on every call, even when no new records arrived.
            _measures.put(0x01000000 | EMeasureType.DATA_PORT.getId(), isOpen);
        }
        // After this, touch returns false until the listener adds more entries.
        records.clear();
        
        return EProcResult.OK;
    }
    
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        return EProcResult.UNSUPPORTED;
    }
    
    /**
     * True when valid entries have arrived since the last inquire.
     */
    public synchronized boolean touch() {
        return !records.isEmpty();
    }
    
    @Override
    public String toString() {
        return "Orla door sensor";
    }
        
}
