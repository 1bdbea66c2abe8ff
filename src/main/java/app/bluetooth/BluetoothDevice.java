/*
 * Holds one Bluetooth device's fields as plain public values and renders them as one braced text
 * line; it has no logic beyond that string building.
 */
package app.bluetooth;

import app.tasks.CallRuntime;

import location.LocationCallback;

public final class BluetoothDevice {
    public LocationCallback mac;
    public String uuid;
    public int major;
    public int minor;
    public byte rssi;
    public int power;
    public String name;
    public int type;
    public int connect;
    public int mainDeviceType;
    public int subDeviceType;

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // The "accuracy=0" part is fixed text, since no field supplies it.
        sb.append("Bluetooth{mac=").append(mac).append(", uuid='").append(uuid).append('\'').append(", major=").append(major).append(", minor=").append(minor).append(", rssi=").append(rssi).append(", power=").append(power).append(", accuracy=0, name='").append(name).append('\'').append(", type=").append(type).append(", connect=").append(connect).append(", mainDeviceType=").append(mainDeviceType).append(", subDeviceType=");
        // The last field and the closing brace go through CallRuntime.appendIntChar, and its
        // return value is the finished string.
        return CallRuntime.appendIntChar(sb, subDeviceType, '}');
    }
}
