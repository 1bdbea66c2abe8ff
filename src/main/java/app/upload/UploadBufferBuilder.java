/*
 * Serialises scan entries (WifiScan), position records, sensor samples, cell scans with their
 * history, raw byte blobs and a device envelope into tables and vectors, all written through the
 * FlatBuilder reached by casting the inherited field a. The methods that write one piece return an
 * int offset of a finished table or vector for a caller to place into a parent; they never call
 * init or finish. In every method, child strings, nested tables and vectors are created before the
 * table that refers to them is started. buildUploadBuffer and buildEnvelope instead call init with
 * the inherited buffer, write a whole root, finish it and return its bytes, or log the failure and
 * return null. Cell objects are told apart with instanceof, and for CDMA and CellRecord cells some
 * signal values are clamped and packed into one int when the "newapicol" setting, cached in a
 * static field, is true.
 */
package app.upload;

import androidx.fragment.app.h_2;

import batch.UploadBatch;

import blob.ExtraBlob;

import cell.CdmaCell;
import cell.CellRecord;
import cell.CellScanInfo;
import cell.GsmCell;
import cell.LteCell;
import cell.WcdmaCell;

import com.amap.location.support.bean.location.AmapLocation;
import com.loc.z3_2;

import config.ConfigStore;

import flat.FlatBuilder;

import io.IoUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import lookup.AccostRecord;
import lookup.ListUtils;

import sample.SampleRecord;

import schema.SchemaConstants;

import sensor.SensorSample;

import settings.UploadConfig;

import tables.UploadTables;

import app.util3.EdgeToEdgeHelper;

import wifi.WifiScan;

public final class UploadBufferBuilder extends h_2 {

    /**
     * Stays null until writeUploadBatch first meets a CDMA cell or a CellRecord, then holds the
     * "newapicol" value from ConfigStore (default false), shared by every instance; it is not read
     * again unless it is set back to null.
     */
    public static Boolean newApiCol = null;

    public UploadBufferBuilder() {
        // Passes 5120 to the superclass constructor; the other constructor passes the caller's
        // value instead.
        super(5120);
    }

    public UploadBufferBuilder(int i) {
        super(i);
    }

    /**
     * Returns the offset of a one-field table whose field 0 is a vector of per-entry tables, or -1
     * for an empty list; as a side effect it overwrites each entry's model before writing it.
     */
    public int buildWifiVector(long activeId, ArrayList infos) {
        for (Object wifi : infos) {
            WifiScan rawWifiInfo = (WifiScan) wifi;
            long hashValue = rawWifiInfo.bssid;
            short model;
            // Holds the ListUtils class monitor for the lookup, so it runs exclusively with any
            // other block synchronized on that class.
            synchronized (ListUtils.class) {
                // This first pass has to finish before any table is built, because the model
                // stored here is written into field 4 of each entry below.
                model = AccostRecord.find(AccostRecord.getInstance().records, hashValue);
            }
            rawWifiInfo.model = model;
        }

        int count1 = infos.size();
        if (count1 > 0) {
            int[] wifiOffsets = new int[count1];
            for (int i = 0; i < count1; ++i) {
                WifiScan wifi = (WifiScan) infos.get(i);
                // The ssid string is created before startObject for this entry, since the entry
                // table refers to its offset.
                int ssidStr = ((FlatBuilder) a).createString(wifi.ssid);
                long ssidVal = wifi.bssid;
                // marks the entry of the currently connected access point
                int ssidOffset = (ssidVal == activeId && ssidVal != -1) ? 1 : 0;
                z3_2 builder = (FlatBuilder) a;
                short signal = (short) wifi.rssi;
                short type = wifi.model;
                short frequency = (short) wifi.frequency;
                int fieldCount = UploadTables.tableVersion;
                int fieldsMask = 6;
                // Entry layout: field 0 connected flag, 1 bssid as a long, 2 rssi, 3 ssid string,
                // 4 model, 5 frequency; rssi and frequency are cast to short and keep only their
                // low 16 bits.
                builder.startObject(fieldsMask);
                int bits = 0;
                builder.addLong(1, ssidVal, bits);
                builder.addOffset(3, ssidStr, bits);
                int i1 = 5;
                builder.addShort(i1, frequency, bits);
                int i2 = 4;
                builder.addShort(i2, type, bits);
                int i3 = 2;
                builder.addShort(i3, signal, bits);
                // For example, activeId 42 and bssid 42 gives true; with activeId -1 no entry is
                // flagged, even one whose bssid is -1.
                builder.addBoolean(0, ssidOffset != 0, false);
                wifiOffsets[i] = builder.endObject();
            }
            z3_2 builder = (FlatBuilder) a;
            int fieldCount = UploadTables.tableVersion;
            // A vector of 4-byte offsets, filled from the last index to the first, the same order
            // every vector in this class uses.
            builder.startVector(4, wifiOffsets.length, 4);
            for (int j = wifiOffsets.length - 1; j >= 0; --j) {
                builder.addOffset(wifiOffsets[j]);
            }
            int vec = builder.endVector();
            FlatBuilder fbb = (FlatBuilder) a;
            int fieldCount1 = 1;
            // The method returns this wrapper table with the vector in field 0, not the bare
            // vector as writeSensorVector does.
            fbb.startObject(fieldCount1);
            fbb.addOffset(0, vec, 0);
            int result = fbb.endObject();
            return result;
        }
        // Nothing is written for an empty list, so callers have to test for -1 before using the
        // result as an offset.
        int result = -1;
        return result;
    }

    /**
     * Writes one table started with ten slots and returns its offset; field 9 stays unset here and
     * only writeLocationWithSnr fills it.
     */
    public int writeLocation(AmapLocation locRecord) {
        long timestamp = locRecord.d;
        // g and f are scaled by one million and truncated toward zero, so 2.5 becomes 2500000 and
        // -0.0000015 becomes -1; a scaled value past the int range is clamped to Integer.MAX_VALUE
        // or MIN_VALUE by the cast.
        int lon = (int) (locRecord.g * 1e6d);
        int lat = (int) (1e6d * locRecord.f);
        int heading = (int) locRecord.k;
        int altitude = (int) locRecord.i;
        short speed = (short) locRecord.j;

        String key = "satelliteCount";
        int def = 0;
        int satellites = (int) locRecord.d(key, def);
        z3_2 builder = (FlatBuilder) a;
        int fieldCount = SchemaConstants.schemaVersion;
        builder.startObject(10);
        long value = timestamp;
        long def1 = 0;
        // The same value of d goes into both field 1 and field 0.
        builder.addLong(1, value, def1);
        builder.addLong(0, timestamp, def1);
        int bits = 0;
        builder.addInt(6, altitude, bits);
        builder.addInt(5, heading, bits);
        // Field 4 comes from h, 5 from k and 6 from i, each truncated to int; speed in field 7 is
        // j truncated to a short.
        builder.addInt(4, (int) locRecord.h, bits);
        builder.addInt(3, lat, bits);
        builder.addInt(2, lon, bits);
        builder.addShort(7, speed, bits);
        // The cast keeps only the low 8 bits, so a count of 200 would be stored as -56.
        builder.addByte(8, (byte) satellites, bits);
        int result = builder.endObject();
        return result;
    }

    /**
     * Returns the vector offset directly with no wrapper table; an empty list gives an empty
     * vector rather than -1.
     */
    public int writeSensorVector(ArrayList samples) {
        z3_2 builder = (FlatBuilder) a;
        int count = samples.size();
        int[] sensorOffsets = new int[count];
        for (int i = 0; i < count; ++i) {
            SampleRecord sample = (SensorSample) samples.get(i);
            byte mag = (byte) sample.magnitude;
            // Math.round followed by a byte cast wraps values outside -128..127: a yaw of 200.4
            // rounds to 200 and is stored as -56; roll is treated the same and speed keeps the low
            // 16 bits.
            byte yaw = (byte) Math.round(sample.yaw);
            byte roll = (byte) Math.round(sample.roll);
            short speed = (short) Math.round(sample.speed);
            byte night = (byte) (sample.night ? 1 : 0);
            int fieldCount = SchemaConstants.schemaVersion;

            int fieldsMask = 6;
            builder.startObject(fieldsMask);
            int i1 = 3;
            builder.addShort(i1, speed, 0);
            // bits steps through field indices: night goes to field 4, then 4 - 2 = 2 takes roll,
            // then the pre-decrement gives 1 for yaw; magnitude is field 0 and speed field 3.
            int bits = 4;
            int def = 0;
            builder.addByte(bits, night, def);
            bits -= 2;
            builder.addByte(bits, roll, def);
            builder.addByte(--bits, yaw, def);
            builder.addByte(0, mag, def);
            sensorOffsets[i] = builder.endObject();
        }

        int fieldCount = SchemaConstants.schemaVersion;
        // Sample tables are pushed from last to first, as in the other vectors.
        builder.startVector(4, count, 4);
        for (int j = count - 1; j >= 0; --j) {
            int offset = sensorOffsets[j];
            builder.addOffset(offset);
        }
        int result = builder.endVector();
        return result;
    }

    /**
     * Builds the batch table (field 0 id string, 1 flag, 2 vector of current cells, 3 vector of
     * history entries) and returns its offset, or returns -1 as soon as one current cell matches
     * none of the five cell types.
     */
    public int writeUploadBatch(UploadBatch batch) {
        CopyOnWriteArrayList cellList = batch.cells;
        // The first pass only sets idHash on each cell; the second pass reads it back and stores
        // its low 16 bits in field 2 of the cell wrapper.
        boolean skipCellConversion = cellList == null || cellList.size() == 0;
        if (!skipCellConversion) {
            for (Object cellObj : cellList) {
                int lac;
                CellScanInfo cell = (CellScanInfo) cellObj;

                // Each type hashes its area code joined with its cell id: lac and cid for GSM and
                // WCDMA, areaCode and cellId for CDMA and LTE, tac and nci for CellRecord.
                if (cell instanceof GsmCell) {
                    GsmCell gsm = (GsmCell) cell;
                    lac = gsm.lac;
                    cell.idHash = ListUtils.hashKey(ListUtils.joinKey(lac, gsm.cid));
                }
                else if (cell instanceof CdmaCell) {
                    CdmaCell cdma = (CdmaCell) cell;
                    lac = cdma.areaCode;
                    cell.idHash = ListUtils.hashKey(ListUtils.joinKey(lac, cdma.cellId));
                }
                else if (cell instanceof WcdmaCell) {
                    WcdmaCell wcdma = (WcdmaCell) cell;
                    lac = wcdma.lac;
                    cell.idHash = ListUtils.hashKey(ListUtils.joinKey(lac, wcdma.cid));
                }
                else if (cell instanceof LteCell) {
                    LteCell lte = (LteCell) cell;
                    lac = lte.areaCode;
                    cell.idHash = ListUtils.hashKey(ListUtils.joinKey(lac, lte.cellId));
                }
                else if (cell instanceof CellRecord) {
                    CellRecord cellRecord = (CellRecord) cell;
                    lac = cellRecord.tac;
                    // nci is cast to int for the hash and keeps only its low 32 bits, while the
                    // cell table below stores the full long.
                    cell.idHash = ListUtils.hashKey(ListUtils.joinKey(lac, (int) cellRecord.nci));
                }
            }
        }

        // Second pass: each cell gets a type-specific table and then a wrapper; the type codes are
        // GSM 1, LTE 2, CDMA 3, WCDMA 4, CellRecord 5.
        int size = batch.cells.size();
        int[] cellOffsets = new int[size];
        for (int n = 0; n < size; n++) {
            CellScanInfo cellObj = (CellScanInfo) batch.cells.get(n);
            // -1 survives only when no branch matches, which leads to the early return after the
            // branches.
            int offset = -1;
            byte cellType = (byte) 0;

            if (cellObj instanceof GsmCell) {
                GsmCell gsm = (GsmCell) cellObj;
                // Non-extended GSM sets field 2 from lac, 3 from cid, 4 from signalStrength and 8
                // from rssi; the local cid holds lac and lac2 holds cid.
                if (!gsm.extended) {
                    cellType = (byte) 1;
                    FlatBuilder cellBuilder = (FlatBuilder) a;
                    int cid = gsm.lac;
                    int lac2 = gsm.cid;
                    int mcc = gsm.signalStrength;
                    int mnc = gsm.rssi;
                    int i = SchemaConstants.schemaVersion;
                    int fieldsMask = 9;
                    cellBuilder.startObject(fieldsMask);
                    int bits = 0;
                    cellBuilder.addInt(4, mcc, bits);
                    cellBuilder.addInt(3, lac2, bits);
                    cellBuilder.addInt(2, cid, bits);
                    cellBuilder.addInt(8, mnc, bits);
                    offset = cellBuilder.endObject();
                }
                else {
                    cellType = (byte) 1;
                    FlatBuilder cellBuilder = (FlatBuilder) a;
                    int mcc;
                    try {
                        // Any exception, including a null or non-numeric string, leaves the code
                        // as 0; the same catch-all parse is used for every mcc and mnc below.
                        mcc = Integer.parseInt(gsm.mcc);
                    } catch (Exception e) {
                        mcc = 0;
                    }
                    int mnc;
                    try {
                        mnc = Integer.parseInt(gsm.mnc);
                    } catch (Exception e) {
                        mnc = 0;
                    }
                    int cid = gsm.lac;
                    int lac2 = gsm.cid;
                    int dbm = gsm.signalStrength;
                    int nettype = gsm.arfcn;
                    int networkType = gsm.bsic;
                    int tac = gsm.quality;
                    int signal = gsm.rssi;
                    int snr = gsm.timingAdvance;

                    // Extended GSM layout: 0 mcc, 1 mnc, 2 lac, 3 cid, 4 signalStrength, 5 arfcn,
                    // 6 bsic, 7 quality, 8 rssi, 9 timingAdvance.
                    int fieldsMask3 = 10;
                    int fieldCount3 = SchemaConstants.schemaVersion;
                    cellBuilder.startObject(fieldsMask3);
                    int firstParam = 9;
                    int bits4 = 0;
                    cellBuilder.addInt(firstParam, snr, bits4);
                    cellBuilder.addInt(8, signal, bits4);
                    cellBuilder.addInt(7, tac, bits4);
                    cellBuilder.addInt(6, networkType, bits4);
                    cellBuilder.addInt(5, nettype, bits4);
                    cellBuilder.addInt(4, dbm, bits4);
                    cellBuilder.addInt(3, lac2, bits4);
                    cellBuilder.addInt(2, cid, bits4);
                    cellBuilder.addInt(1, mnc, bits4);
                    cellBuilder.addInt(0, mcc, bits4);

                    offset = cellBuilder.endObject();
                }
            }
            else if (cellObj instanceof CdmaCell) {
                CdmaCell cdma = (CdmaCell) cellObj;
                FlatBuilder cellBuilder = (FlatBuilder) a;

                int mcc;
                try {
                    mcc = Integer.parseInt(cdma.mcc);
                } catch (Exception e) {
                    mcc = 0;
                }
                int mnc;
                try {
                    mnc = Integer.parseInt(cdma.mnc);
                } catch (Exception e) {
                    mnc = 0;
                }
                // CDMA layout: 0 mcc, 1 mnc, 2 areaCode, 3 cellId, 4 stationId, 5 signalStrength,
                // 6 channel, 7 quality or the packed value, 8 pci.
                int bssid = cdma.areaCode;
                int sid = cdma.cellId;
                int nid = cdma.stationId;
                int l1 = cdma.signalStrength;
                int lac3 = cdma.channel;
                int ecio = cdma.rsrp;
                int rssi = cdma.rsrq;
                int dbm = cdma.sinr;
                int sInr = cdma.quality;
                // The config flag is read on the first CDMA or CellRecord cell and reused
                // afterwards.
                if (newApiCol == null) {
                    newApiCol = ConfigStore.instance.getBoolean("newapicol", false);
                }
                if (newApiCol.booleanValue()) {
                    // clamp each value into its range, shift it to be positive and pack all into one int
                    if (ecio < -140) {
                        ecio = -141;
                    } else if (ecio > -43) {
                        ecio = -42;
                    }
                    // Ranges after shifting: rsrp -141..-42 becomes 1..100 in bits 24-31, rsrq
                    // -45..4 becomes 1..50 in bits 16-23, sinr -31..41 becomes 1..73 in bits 8-15,
                    // and quality -1..100 plus 2 becomes 1..102 in bits 0-7, so no byte overlaps
                    // another.
                    ecio += 142;
                    if (rssi < -44) {
                        rssi = -45;
                    } else if (rssi > 3) {
                        rssi = 4;
                    }
                    rssi += 46;
                    if (dbm < -30) {
                        dbm = -31;
                    } else if (dbm > 40) {
                        dbm = 41;
                    }
                    dbm += 32;
                    if (sInr < 0) {
                        sInr = -1;
                    } else if (sInr > 99) {
                        sInr = 100;
                    }
                    // Example: rsrp -100 gives 42, rsrq -10 gives 36, sinr 5 gives 37 and quality
                    // 20 gives 22, so the field holds 0x2A242516, which is 707011862.
                    sInr = (sInr + 2) | (rssi << 16) | (ecio << 24) | (dbm << 8);
                }

                int mbssid = cdma.pci;
                int fieldCount4 = SchemaConstants.schemaVersion;

                int def4 = 0;
                cellBuilder.startObject(9);
                cellBuilder.addInt(8, mbssid, def4);
                cellBuilder.addInt(7, sInr, def4);
                cellBuilder.addInt(6, lac3, def4);
                cellBuilder.addInt(5, l1, def4);
                cellBuilder.addInt(4, nid, def4);
                cellBuilder.addInt(3, sid, def4);
                cellBuilder.addInt(2, bssid, def4);
                cellBuilder.addInt(1, mnc, def4);
                cellBuilder.addInt(0, mcc, def4);

                int result = cellBuilder.endObject();
                offset = result;
                cellType = 3;
            }
            else if (cellObj instanceof LteCell) {
                LteCell lte = (LteCell) cellObj;
                // Both LTE branches start a seven-slot table with 0 networkId, 1 areaCode, 2
                // cellId, 3 channel, 4 pci, 5 signalStrength; only the extended branch also writes
                // quality into field 6.
                if (!lte.extended) {
                    cellType = 2;
                    FlatBuilder cellBuilder = (FlatBuilder) a;
                    int t2 = lte.networkId;
                    int t3 = lte.areaCode;
                    int t4 = lte.cellId;
                    int t5 = lte.channel;
                    int t6 = lte.pci;
                    int t7 = lte.signalStrength;
                    int t8 = SchemaConstants.schemaVersion;

                    int def5 = 0;
                    cellBuilder.startObject(7);
                    cellBuilder.addInt(5, t7, def5);
                    cellBuilder.addInt(4, t6, def5);
                    cellBuilder.addInt(3, t5, def5);
                    cellBuilder.addInt(2, t4, def5);
                    cellBuilder.addInt(1, t3, def5);
                    cellBuilder.addInt(0, t2, def5);
                    offset = cellBuilder.endObject();
                }
                else {
                    int snr;
                    cellType = 2;
                    FlatBuilder cellBuilder = (FlatBuilder) a;

                    int t2 = lte.networkId;
                    int t3 = lte.areaCode;
                    int t4 = lte.cellId;
                    int t5 = lte.channel;
                    int t6 = lte.pci;
                    int t7 = lte.signalStrength;
                    snr = lte.quality;
                    int result = SchemaConstants.schemaVersion;

                    int def5 = 0;
                    cellBuilder.startObject(7);
                    cellBuilder.addInt(6, snr, def5);
                    cellBuilder.addInt(5, t7, def5);
                    cellBuilder.addInt(4, t6, def5);
                    cellBuilder.addInt(3, t5, def5);
                    cellBuilder.addInt(2, t4, def5);
                    cellBuilder.addInt(1, t3, def5);
                    cellBuilder.addInt(0, t2, def5);
                    offset = cellBuilder.endObject();
                }
            }
            else if (cellObj instanceof WcdmaCell) {
                WcdmaCell wcdma = (WcdmaCell) cellObj;
                cellType = (byte) 4;
                FlatBuilder cellBuilder = (FlatBuilder) a;
                int mcc;
                try {
                    mcc = Integer.parseInt(wcdma.mcc);
                } catch (Exception e) {
                    mcc = 0;
                }
                int mnc;
                try {
                    mnc = Integer.parseInt(wcdma.mnc);
                } catch (Exception e) {
                    mnc = 0;
                }
                int t2 = wcdma.lac;
                int t3 = wcdma.cid;
                int t4 = wcdma.psc;
                int t5 = wcdma.signalStrength;
                int t6 = wcdma.uarfcn;
                int t7 = wcdma.quality;
                // WCDMA layout: 0 mcc, 1 mnc, 2 lac, 3 cid, 4 psc, 5 signalStrength, 6 uarfcn, 7
                // quality.
                int fieldCount6 = 8;
                int result = UploadTables.tableVersion;
                cellBuilder.startObject(fieldCount6);
                int k = 7;
                int def6 = 0;
                cellBuilder.addInt(k, t7, def6);
                cellBuilder.addInt(6, t6, def6);
                cellBuilder.addInt(5, t5, def6);
                cellBuilder.addInt(4, t4, def6);
                cellBuilder.addInt(3, t3, def6);
                cellBuilder.addInt(2, t2, def6);
                cellBuilder.addInt(1, mnc, def6);
                cellBuilder.addInt(0, mcc, def6);
                offset = cellBuilder.endObject();
            }
            else if (cellObj instanceof CellRecord) {
                CellRecord gsmCdmCell = (CellRecord) cellObj;
                cellType = 5;
                FlatBuilder cellBuilder = (FlatBuilder) a;

                int mcc;
                try {
                    mcc = Integer.parseInt(gsmCdmCell.mcc);
                } catch (Exception e) {
                    mcc = 0;
                }
                int mnc;
                try {
                    mnc = Integer.parseInt(gsmCdmCell.mnc);
                } catch (Exception e) {
                    mnc = 0;
                }
                // CellRecord layout: 0 mcc, 1 mnc, 2 tac, 3 pci, 4 nci as a long, 5
                // signalStrength, 6 quality or the packed value, 7 arfcn.
                int bid = gsmCdmCell.tac;
                int nid2 = gsmCdmCell.pci;
                long sid2 = gsmCdmCell.nci;
                int l2 = gsmCdmCell.signalStrength;
                int mbssid2 = gsmCdmCell.sinr;
                int ecio2 = gsmCdmCell.rsrp;
                int sInr2 = gsmCdmCell.quality;
                int fieldCount8 = 8;
                if (newApiCol == null) {
                    newApiCol = ConfigStore.instance.getBoolean("newapicol", false);
                }
                if (newApiCol.booleanValue()) {
                    // clamp each value into its range, shift it to be positive and pack all into one int
                    if (ecio2 < -140) {
                        ecio2 = -141;
                    } else if (ecio2 > 100) {
                        ecio2 = -42;
                    }
                    ecio2 += 142;
                    if (mbssid2 < -23) {
                        mbssid2 = -24;
                    } else if (mbssid2 > 100) {
                        mbssid2 = 101;
                    }
                    // sinr is kept in -24..101 and shifted to 1..126 for bits 8-15; quality is
                    // kept in -1..98 and shifted to 1..100 for bits 0-7; rsrp plus 142 goes from
                    // bit 16 upward.
                    mbssid2 += 25;
                    if (sInr2 < 0) {
                        sInr2 = -1;
                    } else if (sInr2 > 97) {
                        sInr2 = 98;
                    }
                    // Example: rsrp -90 gives 52, sinr 10 gives 35 and quality 30 gives 32, so the
                    // field holds 0x342320, which is 3416864.
                    sInr2 = (sInr2 + 2) | (ecio2 << 16) | (mbssid2 << 8);
                }
                int result = UploadTables.tableVersion;
                cellBuilder.startObject(fieldCount8);

                long def8 = 0;
                int i2 = 7;
                cellBuilder.addLong(4, sid2, def8);
                int bssid2 = gsmCdmCell.arfcn;
                cellBuilder.addInt(i2, bssid2, 0);
                int i4 = 6;
                cellBuilder.addInt(i4, sInr2, 0);
                int i3 = 5;
                cellBuilder.addInt(i3, l2, 0);
                cellBuilder.addInt(3, nid2, 0);
                cellBuilder.addInt(2, bid, 0);
                cellBuilder.addInt(1, mnc, 0);
                cellBuilder.addInt(0, mcc, 0);
                offset = cellBuilder.endObject();
            }

            // A single cell of an unrecognised class fails the whole batch, so the caller gets -1
            // rather than a partial list.
            if (offset == -1) return -1;

            int k;
            boolean registered2 = cellObj.registered;
            k = registered2 ? 1 : 0;
            byte registered = (byte) k;
            int mainBit = cellObj.extended ? 1 : 0;
            byte mainCell = (byte) mainBit;

            FlatBuilder fbb2 = (FlatBuilder) a;
            // Wrapper layout: 0 registered as 1 or 0, 1 extended as 1 or 0, 2 the low 16 bits of
            // idHash, 3 the type code, 4 the type-specific table.
            short share = (short) cellObj.idHash;

            int result = SchemaConstants.schemaVersion;
            fbb2.startObject(5);
            int def2 = 0;
            int i1 = 4;
            fbb2.addOffset(i1, offset, def2);
            fbb2.addShort(2, share, def2);
            fbb2.addByte(3, cellType, def2);
            fbb2.addByte(1, mainCell, def2);
            fbb2.addByte(0, registered, def2);
            cellOffsets[n] = fbb2.endObject();
        }

        String imei2 = batch.id;
        // The id string is created after all the cell tables but before the batch table is
        // started, because that table refers to it.
        int uIdVal = ((FlatBuilder) a).createString(imei2);
        FlatBuilder fbb3 = (FlatBuilder) a;
        int fieldCount = SchemaConstants.schemaVersion;

        // Cell wrappers are pushed from last to first; an empty cell list gives an empty vector
        // here.
        fbb3.startVector(4, cellOffsets.length, 4);
        for (int i = cellOffsets.length - 1; i >= 0; --i) {
            int offsetVal = cellOffsets[i];
            fbb3.addOffset(offsetVal);
        }
        int vectorPosition = fbb3.endVector();

        // History pass: each entry becomes a two-field table holding a type byte in field 0 and
        // the offset of a small key table in field 1.
        int wifiCount = batch.cellHistory.size();
        int[] wifiOffsetArray = new int[wifiCount];
        for (int k = 0; k < wifiCount; ++k) {
            CellScanInfo scanInfo = (CellScanInfo) batch.cellHistory.get(k);
            int splitIndex = 0;
            int wifiType = 0;
            long timeSinceCRegs = System.currentTimeMillis();
            long gpsTime = scanInfo.timestamp;
            // age in seconds, capped so that it fits into a short
            long diff = (timeSinceCRegs - gpsTime) / 1000L;
            // For example, a timestamp 90,500 ms old gives 90; one ten hours old gives 36000 and
            // is capped to 32767; a timestamp in the future gives a negative diff and is also
            // stored as 32767.
            long gpsTimeOffset = ((diff > 32767L) || diff < 0L) ? 32767L : diff;

            // GSM, CDMA and WCDMA share type 1 and go through createCellKey with area code first
            // and cell id second; LTE uses type 2 and CellRecord type 3; an unmatched class leaves
            // both type and offset at 0.
            if (scanInfo instanceof GsmCell) {
                GsmCell tmpCell = (GsmCell) scanInfo;
                byte cellKey = (byte) 1;
                FlatBuilder gsmCellBuilder = (FlatBuilder) a;
                int gsmCellId = tmpCell.lac;
                int gsmLac = tmpCell.cid;
                wifiType = (byte) 1;
                splitIndex = UploadTables.createCellKey(gsmCellBuilder, cellKey, gsmCellId, gsmLac, (short) gpsTimeOffset);
            }
            else if (scanInfo instanceof CdmaCell) {
                CdmaCell tmpCell = (CdmaCell) scanInfo;
                byte cellKey = (byte) 1;
                FlatBuilder gsmCellBuilder = (FlatBuilder) a;
                int gsmCellId = tmpCell.areaCode;
                int gsmLac = tmpCell.cellId;
                wifiType = (byte) 1;
                splitIndex = UploadTables.createCellKey(gsmCellBuilder, cellKey, gsmCellId, gsmLac, (short) gpsTimeOffset);
            }
            else if (scanInfo instanceof LteCell) {
                LteCell lteTmp = (LteCell) scanInfo;
                FlatBuilder gsmCellBuilder = (FlatBuilder) a;

                int gsmCellId = lteTmp.networkId;
                int gsmLac = lteTmp.areaCode;
                int gsmMnc = lteTmp.cellId;

                int schemaVersion = SchemaConstants.schemaVersion;
                int fieldCount5 = 5;
                // LTE key table: field 0 type 2, 1 networkId, 2 areaCode, 3 cellId, 4 age in
                // seconds.
                gsmCellBuilder.startObject(fieldCount5);
                gsmCellBuilder.addInt(3, gsmMnc, 0);

                gsmCellBuilder.addInt(2, gsmLac, 0);
                gsmCellBuilder.addInt(1, gsmCellId, 0);
                byte cellKey = (byte) 2;
                // splitIndex first serves as the default 0 for the adds, then is overwritten with
                // the finished table's offset.
                splitIndex = 0;
                gsmCellBuilder.addShort(4, (short) gpsTimeOffset, splitIndex);
                gsmCellBuilder.addByte(0, cellKey, splitIndex);

                wifiType = cellKey;
                splitIndex = gsmCellBuilder.endObject();
            }
            else if (scanInfo instanceof WcdmaCell) {
                WcdmaCell wcdmaCell = (WcdmaCell) scanInfo;
                byte cellKey = (byte) 1;
                FlatBuilder gsmCellBuilder = (FlatBuilder) a;
                int gsmCellId = wcdmaCell.lac;
                int gsmLac = wcdmaCell.cid;
                wifiType = (byte) 1;
                splitIndex = UploadTables.createCellKey(gsmCellBuilder, cellKey, gsmCellId, gsmLac, (short) gpsTimeOffset);
            }
            else if (scanInfo instanceof CellRecord) {
                CellRecord gsmOrCdma = (CellRecord) scanInfo;

                FlatBuilder gsmCellBuilder = (FlatBuilder) a;
                int gsmCellId = gsmOrCdma.tac;
                long gsmLac = gsmOrCdma.nci;
                int fieldCount5 = UploadTables.tableVersion;
                // CellRecord key table: field 0 type 3, 1 tac, 2 the full nci long, 3 age in
                // seconds.
                gsmCellBuilder.startObject(4);
                gsmCellBuilder.addLong(2, gsmLac, 0);
                gsmCellBuilder.addInt(1, gsmCellId, 0);
                wifiType = 3;
                gsmCellBuilder.addShort(3, (short) gpsTimeOffset, 0);
                gsmCellBuilder.addByte(0, (byte) wifiType, 0);
                splitIndex = gsmCellBuilder.endObject();
            }
            z3_2 entryBuilder = (FlatBuilder) a;
            int entryFieldCount = SchemaConstants.schemaVersion;
            // Every history entry gets this wrapper, whatever key table (or none) was built above.
            entryBuilder.startObject(2);
            entryBuilder.addOffset(1, splitIndex, 0);
            entryBuilder.addByte(0, (byte) wifiType, 0);
            wifiOffsetArray[k] = entryBuilder.endObject();
        }

        // History entries are pushed from last to first, like the cell vector.
        int gsmCellCount = wifiOffsetArray.length;
        ((FlatBuilder) a).startVector(4, gsmCellCount, 4);
        for (int i = wifiOffsetArray.length - 1; i >= 0; --i) {
            int offsetVal = wifiOffsetArray[i];
            ((FlatBuilder) a).addOffset(offsetVal);
        }
        int gsmOffsetVector = ((FlatBuilder) a).endVector();

        FlatBuilder fbb4 = (FlatBuilder) a;
        byte flagVal = batch.flag;

        // Both vectors and the id string already exist, so the batch table can now be started and
        // only refer to them.
        fbb4.startObject(4);
        int d6 = 0;
        int i6 = 3;
        fbb4.addOffset(i6, gsmOffsetVector, d6);

        int i7 = 2;
        fbb4.addOffset(i7, vectorPosition, d6);

        fbb4.addOffset(0, uIdVal, d6);

        int i9 = 1;
        fbb4.addByte(i9, flagVal, d6);

        int result = fbb4.endObject();
        return result;
    }

    /**
     * Returns the bytes of a finished root table (field 0 the gpsObuSamples bytes, 1 the
     * batteryInfo bytes, 2 a vector of blob tables), or null when extraBlobs is null or empty or
     * when anything is thrown, such as a null byte array.
     */
    public byte[] buildUploadBuffer(byte[] gpsObuSamples, byte[] batteryInfo, ArrayList extraBlobs) {

        z3_2 fbb2 = (FlatBuilder) a;
        int extraSize = extraBlobs == null ? 0 : extraBlobs.size();

        if (extraSize > 0) {
            try {
                // init comes before any write here, as in buildEnvelope; the methods that return
                // offsets never call it.
                fbb2.init((ByteBuffer) b);
                int fieldCount4 = SchemaConstants.schemaVersion;
                fbb2.startVector(1, gpsObuSamples.length, 1);
                // Bytes are pushed from the last index down to 0, like every other vector here.
                for (int i = gpsObuSamples.length - 1; i >= 0; --i) {
                    byte b1 = gpsObuSamples[i];
                    fbb2.addByte(b1);
                }
                int gpsvec = fbb2.endVector();

                int[] blobOffsets = new int[extraSize];

                for (int j = 0; j < extraSize; ++j) {
                    int vecoff;
                    ExtraBlob blob = (ExtraBlob) extraBlobs.get(j);
                    byte[] bytes = blob.data;

                    int fieldCount5 = SchemaConstants.schemaVersion;
                    int bytesLength = bytes.length;
                    // Each blob's byte vector is finished before its table starts; in that table
                    // field 0 is the type and field 1 the data.
                    fbb2.startVector(1, bytesLength, 1);
                    for (int k = bytes.length - 1; k >= 0; --k) {
                        byte b2 = bytes[k];
                        fbb2.addByte(b2);
                    }
                    vecoff = fbb2.endVector();
                    int vecoffVal = vecoff;
                    int blobType = blob.type;
                    // The type is cast to byte, so only its low 8 bits are kept.
                    byte type = (byte) blobType;

                    fbb2.startObject(2);
                    int d3 = 0;
                    int i4 = 1;
                    fbb2.addOffset(i4, vecoffVal, d3);

                    int i5 = 0;
                    fbb2.addByte(i5, type, d3);

                    int result = fbb2.endObject();
                    blobOffsets[j] = result;
                }

                int blobCount = extraSize;

                fbb2.startVector(4, blobCount, 4);
                for (int j = extraSize - 1; j >= 0; --j) {
                    int pos = blobOffsets[j];
                    fbb2.addOffset(pos);
                }
                int result2 = fbb2.endVector();
                int s = result2;
                // The battery vector is written after the blob vector but before the root table,
                // which refers to all three vectors.
                fbb2.startVector(1, batteryInfo.length, 1);
                for (int j = batteryInfo.length - 1; j >= 0; --j) {
                    byte b = batteryInfo[j];
                    fbb2.addByte(b);
                }
                int vec2 = fbb2.endVector();

                fbb2.startObject(3);
                int def = 0;
                int i = 2;
                fbb2.addOffset(i, s, def);

                // The local b is only the field index 1, widened to int by the call; inside this
                // block it hides the inherited field b.
                byte b = 1;
                fbb2.addOffset(b, vec2, def);

                fbb2.addOffset(0, gpsvec, def);

                int o = fbb2.endObject();
                int finalPos = o;
                // The root table offset is handed to finish before the bytes are taken with
                // sizedByteArray.
                fbb2.finish(finalPos);
                byte[] array = fbb2.sizedByteArray();
                byte[] bufferBytes = array;
                return bufferBytes;
            } catch (Throwable e) {
                EdgeToEdgeHelper.logError("UploadBufferBuilder", e);
            }
        }
        return null;
    }

    /**
     * This has the same layout as writeLocation, with aveSnr added as a short in field 9. Fields 4
     * and 5 are filled from the same sources as in writeLocation.
     */
    public int writeLocationWithSnr(AmapLocation locRecord) {
        long timestamp = locRecord.d;
        int lon = (int) (locRecord.g * 1e6d);
        int lat = (int) (locRecord.f * 1e6d);
        int heading = (int) locRecord.h;
        int altitude = (int) locRecord.k;
        int altitude2 = (int) locRecord.i;
        short speed = (short) locRecord.j;
        int satellites = (int) locRecord.d("satelliteCount", 0);
        // The value is truncated to int and then cast to short for field 9, keeping only its low
        // 16 bits.
        int aveSnr = (int) locRecord.d("aveSnr", 0);

        z3_2 builder = (FlatBuilder) a;
        int fieldCount = SchemaConstants.schemaVersion;
        builder.startObject(10);

        long ts = timestamp;
        long timestamp2 = timestamp;
        long defVal = 0;
        builder.addLong(1, ts, defVal);
        builder.addLong(0, timestamp2, defVal);
        int def = 0;
        builder.addInt(6, altitude2, def);
        builder.addInt(5, altitude, def);
        builder.addInt(4, heading, def);
        builder.addInt(3, lat, def);
        builder.addInt(2, lon, def);

        byte byteVal = (byte) satellites;
        short shortVal = (short) aveSnr;
        // Field 9 is written in this table only, after the same ten-slot start that writeLocation
        // uses.
        builder.addShort(9, shortVal, def);
        builder.addShort(7, speed, def);
        builder.addByte(8, byteVal, def);

        int result = builder.endObject();
        return result;
    }

    /**
     * Writes a standalone root built by UploadTables.createEnvelope from UploadConfig values,
     * finishes it and returns its bytes, or null after logging an Exception.
     */
    public byte[] buildEnvelope() {

        z3_2 builder = (FlatBuilder) a;
        builder.init((ByteBuffer) b);
        try {
            String fryV = UploadConfig.getProductId();
            // All string offsets are made before createEnvelope, which gets them as arguments
            // along with scalar values.
            int fryVal = ((FlatBuilder) a).createString(fryV);

            String guidStr = UploadConfig.getGuid();
            int guidVal = ((FlatBuilder) a).createString(guidStr);

            String uuiddd = UploadConfig.getUuid();
            int uuidVal = ((FlatBuilder) a).createString(uuiddd);

            String imei = UploadConfig.getImei();
            int imeiVal = ((FlatBuilder) a).createString(imei);

            String strEmpty = "";
            // Two separate string offsets are made from the same constant and passed in the two
            // positions after the imei offset.
            int modelVal = ((FlatBuilder) a).createString(strEmpty);
            int manuVal = ((FlatBuilder) a).createString(strEmpty);

            long netmsVal = IoUtils.toLong("");
            String channel = UploadConfig.getChannel();
            int channelVal = ((FlatBuilder) a).createString(channel);

            String version = UploadConfig.getVersion();
            int fryVersionVal = ((FlatBuilder) a).createString(version);

            String extraInfo = UploadConfig.getExtraInfo();
            int imeiVal0 = ((FlatBuilder) a).createString(extraInfo);

            String appv = UploadConfig.getAppVersion();
            int appvVal = ((FlatBuilder) a).createString(appv);
            ((FlatBuilder) a).finish(UploadTables.createEnvelope((FlatBuilder) a, UploadConfig.protocol, fryVal, guidVal, (byte) UploadConfig.getPlatform(), uuidVal, imeiVal, modelVal, manuVal, netmsVal, channelVal, fryVersionVal, imeiVal0, appvVal));
            return ((FlatBuilder) a).sizedByteArray();
        } catch (Exception e) {
            EdgeToEdgeHelper.logError("UploadBufferBuilder", e);
            return null;
        }
    }
}
