// Stand-in for the host plug-in API's measure types.
package c5277_interfaces.enums;

public enum EMeasureType {
    DATA_PORT(1);

    private final int id;

    EMeasureType(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }
}
