/*
 * Turns a raw BLE advertisement into a beacon identity (proximity UUID, major, minor) plus the
 * signal readings needed to judge distance. fromScanRecord looks for a fixed four-byte prefix at
 * offsets 2 to 5 and reads every other field at a fixed offset from where it was found. The UUID
 * is formatted as an uppercase 8-4-4-4-12 string. getProximity computes a distance estimate from
 * txPower and rssi once, then caches both it and its bucket. Equality and hashing use only UUID,
 * major and minor, so two readings of one beacon at different signal strengths compare equal.
 */
package com.elnotec.system.ble;

import android.support.annotation.NonNull;

import com.elnotec.system.logging.Logger2;

public class IBeacon {

    protected int major;

    protected int minor;

    /**
     * Boxed so that null can mean "not computed yet"; getProximity fills it on first use, and the
     * copy constructor carries it over.
     */
    protected Double accuracy;

    /**
     * Cached bucket, null until the first getProximity call; later changes to rssi do not refresh
     * it.
     */
    protected Proximity proximity;

    protected int rssi;

    protected String proximityUuid;

    private int txPower;

    private String name;

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * Computes the estimate once, then buckets it: negative (the -1 returned for rssi 0) is
     * UNKNOWN, below 0.5 is IMMEDIATE, up to and including 4.0 is NEAR, above is FAR. Example with
     * txPower -59: rssi -50 gives ratio 0.847, and 0.847^10 ≈ 0.19, so IMMEDIATE; rssi -65 gives
     * ratio 1.10, and 0.89976·1.10^7.7095 + 0.111 ≈ 2.0, so NEAR.
     */
    public Proximity getProximity() {
        if (proximity == null) {
            if (accuracy == null) {
                accuracy = calculateAccuracy(txPower, rssi);
            }
            Double accuracy = this.accuracy;
            if (accuracy < 0) {
                proximity = Proximity.UNKNOWN;
            } else if (accuracy < 0.5) {
                proximity = Proximity.IMMEDIATE;
            } else if (accuracy <= 4.0) {
                proximity = Proximity.NEAR;
            } else {
                proximity = Proximity.FAR;
            }
        }

        return proximity;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    @Override
    public boolean equals(Object obj) {
        // Signal fields (rssi, txPower, accuracy, proximity) are ignored, matching hashCode below.
        if (obj instanceof IBeacon) {
            IBeacon other = (IBeacon) obj;
            return other.getMajor() == getMajor() && other.getMinor() == getMinor() &&
                    other.getProximityUuid().equals(getProximityUuid());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = proximityUuid == null ? 0 : proximityUuid.hashCode();
        result = 31 * result + major;
        result = 31 * result + minor;
        return result;
    }

    /**
     * Returns null when no prefix matches at offsets 2 to 5, and also when the record is too short
     * for the fixed offsets, because the resulting index exception is caught below. Relative to
     * the prefix start, bytes +4..+19 hold the UUID, +20/+21 major, +22/+23 minor and +24 txPower.
     */
    static IBeacon fromScanRecord(@NonNull byte[] scanRecord,  int rssi) {
        try {
            int startByte = 2;
            boolean patternFound = false;
            while (startByte <= 5) {
                if (((int) scanRecord[startByte] & 0xff) == 0x4c && //Apple company identifier
                        ((int) scanRecord[startByte + 1] & 0xff) == 0x00 &&
                        ((int) scanRecord[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                        ((int) scanRecord[startByte + 3] & 0xff) == 0x15) { //Identifies correct data length
                    patternFound = true;
                    break;
                }
                startByte++;
            }

            if (patternFound == false) {
                //This is not an iBeacon
                Logger2.verbose("Scanned BLE device that is not iBeacon");
                return null;
            }

            IBeacon iBeacon = new IBeacon();

            // Big-endian 16-bit value; masking with 0xff stops sign extension, so bytes 0x01 0x02
            // give 258 and the range is 0 to 65535.
            iBeacon.major = (scanRecord[startByte + 20] & 0xff) * 0x100 + (scanRecord[startByte + 21] & 0xff);
            iBeacon.minor = (scanRecord[startByte + 22] & 0xff) * 0x100 + (scanRecord[startByte + 23] & 0xff);
            // No mask here, so the byte keeps its sign: 0xC5 becomes -59 rather than 197.
            iBeacon.txPower = (int) scanRecord[startByte + 24]; // this one is signed
            iBeacon.rssi = rssi;

            byte[] proximityUuidBytes = new byte[16];
            System.arraycopy(scanRecord, startByte + 4, proximityUuidBytes, 0, 16);
            String hexString = bytesToHex(proximityUuidBytes);
            // The 32 hex characters are split 8-4-4-4-12 with hyphens and then uppercased, since
            // bytesToHex emits lowercase.
            StringBuilder sb = new StringBuilder();
            sb.append(hexString.substring(0, 8));
            sb.append("-");
            sb.append(hexString.substring(8, 12));
            sb.append("-");
            sb.append(hexString.substring(12, 16));
            sb.append("-");
            sb.append(hexString.substring(16, 20));
            sb.append("-");
            sb.append(hexString.substring(20, 32));
            iBeacon.proximityUuid = sb.toString().toUpperCase();

            // Must run after UUID, major and minor are set, because buildName reads them.
            iBeacon.name = iBeacon.buildName();

            return iBeacon;
        } catch (Exception e) {
            Logger2.verbose("Scanned BLE device that is not iBeacon");
            return null;
        }
    }

    protected IBeacon() {

    }

    /**
     * Cached accuracy and proximity are copied, so the copy does not recompute them from its rssi.
     */
    protected IBeacon (@NonNull IBeacon copy) {
        this.major = copy.major;
        this.minor = copy.minor;
        this.accuracy = copy.accuracy;
        this.proximity = copy.proximity;
        this.rssi = copy.rssi;
        this.proximityUuid = copy.proximityUuid;
        this.txPower = copy.txPower;
        this.name = buildName();
    }

    /**
     * rssi 0 makes calculateAccuracy return -1, so a beacon built this way reports UNKNOWN
     * proximity.
     */
    public IBeacon (String proximityUuid, int major, int minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = -59;
        this.rssi = 0;
        this.name = buildName();
    }

    /**
     * rssi 0 is treated as "no reading" and yields -1. The ratio is rssi/txPower, both negative,
     * so a ratio below 1 means a signal stronger than txPower and uses ratio^10; otherwise the
     * power-law fit applies.
     */
    private static Double calculateAccuracy(int txPower, double rssi) {
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        Logger2.verbose("calculating accuracy based on rssi of " + rssi);

        double ratio = rssi*1.0/txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio,10);
        }
        else {
            double accuracy =  (0.89976)*Math.pow(ratio,7.7095) + 0.111;
            Logger2.verbose(" avg rssi: "+rssi+" accuracy: "+accuracy);
            return accuracy;
        }
    }

    /**
     * Fixed at construction, so it reflects the identity fields as they were then.
     */
    @NonNull public String getIBeaconName() {
        return this.name;
    }

    /**
     * Gives UUID, major and minor joined by underscores, e.g. a UUID followed by "_1_2".
     */
    @NonNull private String buildName() {
        return this.getProximityUuid() + "_" + this.getMajor() + "_" + this.getMinor();
    }

    final private static char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Writes each byte as two lowercase hex characters, high nibble first, so 0xA5 becomes "a5"
     * and the output is twice the input length.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }
}
