/*
 * Holds the mutable result that the packet parsers fill. Each has flag tells which group of fields
 * the last parse set, and reset returns every field to a default.
 */
package jp.co.raldatro.bluetus.ble.library.parser;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class SensorReading {

    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public String peripheralId;
    public double latitude;
    public double longitude;
    public byte txPowerIndex;
    public int channel;
    public String url;
    public boolean lowBattery;
    public byte[] freeBytes;
    public int errorCode;
    public Date localTime;
    public int elapsedHour;
    public double voltage;
    public int advCount;
    public boolean hasLocation;
    public boolean hasDateTime;
    public boolean hasFreeBytes;
    public boolean hasUrl;

    public SensorReading() {
        reset();
    }

    /**
     * Channel, elapsedHour, voltage and advCount default to -1 and the text fields to empty
     * strings, so an unset value differs from a real zero.
     */
    public final void reset() {
        this.peripheralId = "";
        this.latitude = 0.0d;
        this.longitude = 0.0d;
        this.txPowerIndex = (byte) 0;
        this.channel = -1;
        this.url = "";
        this.lowBattery = false;
        this.freeBytes = null;
        this.errorCode = 0;
        this.localTime = null;
        this.elapsedHour = -1;
        this.voltage = -1.0d;
        this.advCount = -1;
        this.hasLocation = false;
        this.hasDateTime = false;
        this.hasFreeBytes = false;
        this.hasUrl = false;
    }
}
