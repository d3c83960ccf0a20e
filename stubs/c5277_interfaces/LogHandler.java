// Stand-in for the host's log handler: prints each line to standard output.
package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

public class LogHandler {
    public void log(ELogType _type, String _source, String _text) {
        System.out.println(_type + " " + _source + ": " + _text);
    }
}
