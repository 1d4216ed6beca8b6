package jp.co.raldatro.bluetus.ble.library.parser;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class SensorReading {

    private final String className = getClass().getSimpleName();
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public String peripheralId;
    public double latitude;
    public double longitude;
    public byte version;
    public int channel;
    public String deviceName;
    public boolean flagged;
    public byte[] extraData;
    public int errorCode;
    public Date measuredAt;
    public int sequenceNumber;
    public double voltage;
    public int status;
    public boolean hasLocation;
    public boolean hasDateTime;
    public boolean hasExtra;
    public boolean hasName;

    public SensorReading() {
        reset();
    }

    public final void reset() {
        this.peripheralId = "";
        this.latitude = 0.0d;
        this.longitude = 0.0d;
        this.version = (byte) 0;
        this.channel = -1;
        this.deviceName = "";
        this.flagged = false;
        this.extraData = null;
        this.errorCode = 0;
        this.measuredAt = null;
        this.sequenceNumber = -1;
        this.voltage = -1.0d;
        this.status = -1;
        this.hasLocation = false;
        this.hasDateTime = false;
        this.hasExtra = false;
        this.hasName = false;
    }
}
