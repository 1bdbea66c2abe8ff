package wifi;

/** One wifi access point as seen by the device: the connected one, or one from a scan. */
public final class WifiScan {
    public final boolean connected;
    public long bssid;
    public String ssid;
    public short rssi;
    public int frequency;
    /** When it was seen, in elapsed-realtime milliseconds. */
    public long timestamp;
    public short ageSeconds;

    public WifiScan(boolean connected) {
        this.connected = connected;
    }
}
