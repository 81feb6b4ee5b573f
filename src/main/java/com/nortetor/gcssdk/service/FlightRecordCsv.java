/*
 * Turns a stream of decoded telemetry messages into a 78-column CSV flight log, and reads such a
 * log back into messages. Writing keeps one open row in the shared field record. Each
 * MsgSensorData writes out the previous row and starts a new one, and the other message types fill
 * their own column ranges of that open row; they are dropped while no row is open. The file and
 * its header are created on the first row written out, and close() writes the row still open
 * before closing the writer. parseCsv works the other way, rebuilding one message for each filled
 * column group of every row.
 */
package com.nortetor.gcssdk.service;

import android.text.TextUtils;
import android.util.Log;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.nortetor.gcssdk.cloud.bean.MsgParamsUpload;
import com.nortetor.gcssdk.manager.FlightRecord;
import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.message.TXGLinkPayload;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgAddOn1;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgAddOn2;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgAddOn3;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgControllerData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgGPSData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgIMUData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgPWMData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgPose;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgSensorData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgSparyPointData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgStatusMonitor;
import com.nortetor.gcssdk.utils.CommonUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One instance owns one file path. Both write methods and close() share the writer, the open row
 * and the row counter, so a pending row reaches disk only through the next MsgSensorData, the end
 * of a batch, or close().
 */
public class FlightRecordCsv {

    /**
     * Header row with one label per column, 0 through 77, matching the 78-slot rows built below.
     * Each label's leading number is the array index that the writers and parseCsv address
     * directly, so inserting or reordering a label shifts every later column.
     */
    private static final String[] csvHeader = new String[]{
            "0-index",
            "1-timer",
            "2-rate_x",
            "3-rate_y",
            "4-rate_z",
            "5-acc_x",
            "6-acc_y",
            "7-acc_z",
            "8-mag_x",
            "9-mag_y",
            "10-mag_z",
            "11-roll",
            "12-Pitch",
            "13-yaw",
            "14-vel_n",
            "15-vel_e",
            "16-vel_u",
            "17-f_lat",
            "18-f_lon",
            "19-f_alt",
            "20-warning_code",
            "21-mean_throttle",
            "22-bat_volt",
            "23-flight_status",
            "24-shock_exp",
            "25-flight_time",
            "26-dist2home",
            "27-gps_num",
            "28-gps_lat",
            "29-gps_lon",
            "30-gps_alt",
            "31-gps_v_h",
            "32-gps_v_v",
            "33-gps_h_acc",
            "34-gps_fix_status",
            "35-eIMU_acc_x",
            "36-eIMU_acc_y",
            "37-eIMU_acc_z",
            "38-eIMU_roll",
            "39-eIMU_pitch",
            "40-eIMU_yaw",
            "41-rc_in_roll",
            "42-rc_in_pitch",
            "43-rc_in_thr",
            "44-rc_in_yaw",
            "45-rc_in_mode",
            "46-rc_in_CH6",
            "47-rc_in_CH7",
            "48-rc_in_CH8",
            "49-mot_1",
            "50-mot_2",
            "51-mot_3",
            "52-mot_4",
            "53-mot_5",
            "54-mot_6",
            "55-mot_7",
            "56-mot_8",
            "57-resu_raw",
            "58-lidar_state",
            "59-lidar_alt",
            "60- wpA_lon",
            "61-wpA_lat",
            "62-wpB_lon",
            "63-wpB_lat",
            "64-spraying_swath",
            "65-rc_rssi",
            "66-RTP_lat",
            "67-RTP_lng",
            "68-RTP_alt",
            "69-RTP_dhms",
            "70-trg_idx",
            "71-trg_lat",
            "72-trg_lng",
            "73-trg_alt",
            "74-trg_hmsms",
            "75-dev_state",
            "76-tgt_flow_rate",
            "77-flow_rate"};

    /**
     * The same path is written by the write methods and read by parseCsv; it is opened for writing
     * when the writer is first created.
     */
    private String path;

    /**
     * Created on the first row write-out rather than in the constructor, so the file exists only
     * once a second MsgSensorData has arrived. It stays null until then, and close() checks for
     * that.
     */
    private CSVWriter csvWriter = null;

    /**
     * Value written to column 0 of the next row. It is 1 for the first row, goes up by one as each
     * row opens, and is never reset by this class.
     */
    int index = 1;
    /**
     * Row being filled. It is null before the first MsgSensorData and after a batch end or close()
     * has written it. Its 78 slots start null, and any slot no message sets stays null.
     */
    String[] record = null;

    /**
     * Only stores the path; no file is touched until a row is written out or parseCsv runs.
     */
    public FlightRecordCsv(String path) {
        this.path = path;
    }

    /**
     * Feeds a batch through the same row logic as the single-record overload, iterating the queue
     * without removing elements, so draining is left to the caller. Unlike that overload, it
     * writes the open row when it reaches the last element, but only once the writer exists. A
     * batch that never creates the writer leaves its row open for a later call.
     */
    public synchronized void writeCsv(LinkedBlockingQueue<FlightRecord> flightRecords) throws IOException {
        // Position counter, used only to recognise the last element.
        int i = 0;
        for (FlightRecord flightRecord : flightRecords) {
            // packet is carried alongside the decoded message; only the spray-point branch reads
            // it.
            TXGLinkMessage message = flightRecord.message;
            TXGLinkPacket packet = flightRecord.packet;

            // A sensor message marks a row boundary: the row collected so far is written before a
            // fresh one starts. Example: the sequence sensor, pose, GPS, sensor writes one row
            // holding the sensor, pose and GPS columns and opens a second row.
            if (message instanceof MsgSensorData) {
                //save old record
                if (record != null) {
                    //第一行
                    if (csvWriter == null) {
                        // First write-out: the header goes out just before the first data row, and
                        // opening the stream replaces any existing file at path. The writer uses
                        // the platform default charset, which is also what parseCsv reads with.
                        Writer writer = new OutputStreamWriter(new FileOutputStream(path));
                        csvWriter = new CSVWriter(writer);
                        csvWriter.writeNext(csvHeader, false);
                        Log.d("flightData","write header");
                    }
                    // The false argument turns off quoting of every field. Null slots come out as
                    // empty fields, which parseCsv reads as an absent message group.
                    csvWriter.writeNext(record, false);
                    Log.d("flightData","save data:"+record);
                }
                //start one a new record
                record = new String[78];
                // Post-increment: the first row gets "1" and index becomes 2.
                record[0] = String.valueOf(index++);
                // Column 1 holds the record's time as a plain number. parseCsv reads it back with
                // Long.parseLong and stamps it on every message rebuilt from the row.
                record[1] = String.valueOf(flightRecord.time);

                // The sensor message fills columns 2 to 10 in gyro, accelerometer, magnetometer
                // order.
                MsgSensorData msgSensorData = (MsgSensorData) message;

                record[2] = String.valueOf(msgSensorData.gyro_x);
                record[3] = String.valueOf(msgSensorData.gyro_y);
                record[4] = String.valueOf(msgSensorData.gyro_z);
                record[5] = String.valueOf(msgSensorData.accel_x);
                record[6] = String.valueOf(msgSensorData.accel_y);
                record[7] = String.valueOf(msgSensorData.accel_z);
                record[8] = String.valueOf(msgSensorData.mag_x);
                record[9] = String.valueOf(msgSensorData.mag_y);
                record[10] = String.valueOf(msgSensorData.mag_z);

            } else if (message instanceof MsgPose && record != null) {
                // From here on each branch needs an open row, so a message that arrives before the
                // first MsgSensorData is skipped entirely. Pose fills columns 11 to 19.
                MsgPose msgPose = (MsgPose) message;
                record[11] = String.valueOf(msgPose.theta);
                record[12] = String.valueOf(msgPose.phi);
                record[13] = String.valueOf(msgPose.psi);
                record[14] = String.valueOf( msgPose.speed_north);
                record[15] = String.valueOf(msgPose.speed_east);
                record[16] = String.valueOf(msgPose.climbRate);
                record[17] = String.valueOf(msgPose.lat);
                record[18] = String.valueOf(msgPose.lon);
                record[19] = String.valueOf(msgPose.relaAlt);
            } else if (message instanceof MsgStatusMonitor && record != null) {
                // Status fills columns 20 to 26. parseCsv tolerates empty values only in 25 and
                // 26.
                MsgStatusMonitor msgStatusMonitor = (MsgStatusMonitor) message;
                record[20] = String.valueOf(msgStatusMonitor.warningCodeValue);
                record[21] = String.valueOf(msgStatusMonitor.throttle_out);
                record[22] = String.valueOf(msgStatusMonitor.batt_voltage);
                record[23] = String.valueOf(msgStatusMonitor.flightState);
                record[24] = String.valueOf(msgStatusMonitor.shock_exp);
                record[25] = String.valueOf(msgStatusMonitor.flightTime);
                record[26] = String.valueOf(msgStatusMonitor.D_RTL);
            } else if (message instanceof MsgGPSData && record != null) {
                // GPS fills columns 27 to 34.
                MsgGPSData msgGpsData = (MsgGPSData) message;
                record[27] = String.valueOf(msgGpsData.sat_Num);
                record[28] = String.valueOf(msgGpsData.lat);
                record[29] = String.valueOf(msgGpsData.lon);
                record[30] = String.valueOf(msgGpsData.alt);
                record[31] = String.valueOf(msgGpsData.velocity);
                record[32] = String.valueOf(msgGpsData.vel_D);
                record[33] = String.valueOf(msgGpsData.HAcc);
                record[34] = String.valueOf(msgGpsData.state);

            } else if (message instanceof MsgIMUData && record != null) {
                // The second IMU group fills columns 35 to 40, separate from the sensor columns 5
                // to 7.
                MsgIMUData msgImuData = (MsgIMUData) message;
                record[35] = String.valueOf(msgImuData.accel_x);
                record[36] = String.valueOf(msgImuData.accel_y);
                record[37] = String.valueOf(msgImuData.accel_z);
                record[38] = String.valueOf(msgImuData.theta);
                record[39] = String.valueOf(msgImuData.phi);
                record[40] = String.valueOf(msgImuData.psi);

            } else if (message instanceof MsgControllerData && record != null) {
                // Remote-control inputs fill columns 41 to 48.
                MsgControllerData msgControllerData = (MsgControllerData) message;
                record[41] = String.valueOf(msgControllerData.rc_ail);
                record[42] = String.valueOf( msgControllerData.rc_ele);
                record[43] = String.valueOf( msgControllerData.rc_thr);
                record[44] = String.valueOf( msgControllerData.rc_rud);
                record[45] = String.valueOf( msgControllerData.rc_mode);
                record[46] = String.valueOf( msgControllerData.rc_AUX1);
                record[47] = String.valueOf( msgControllerData.rc_AUX2);
                record[48] = String.valueOf( msgControllerData.rc_AUX3);
            } else if (message instanceof MsgPWMData && record != null) {
                // Eight motor outputs fill columns 49 to 56. parseCsv reads each one as an
                // integer.
                MsgPWMData msgPwmData = (MsgPWMData) message;

                record[49] = String.valueOf(msgPwmData.m1);
                record[50] = String.valueOf(msgPwmData.m2);
                record[51] = String.valueOf(msgPwmData.m3);
                record[52] = String.valueOf(msgPwmData.m4);
                record[53] = String.valueOf(msgPwmData.m5);
                record[54] = String.valueOf(msgPwmData.m6);
                record[55] = String.valueOf(msgPwmData.m7);
                record[56] = String.valueOf(msgPwmData.m8);
            } else if (message instanceof MsgSparyPointData && record != null) {
                MsgSparyPointData msgSparyPointData = (MsgSparyPointData) message;

                // Column 57 keeps the packet's raw payload as hex instead of decoded fields, so
                // parseCsv can decode the whole message again from it. This is the only branch
                // that reads packet, so packet must be set for these messages.
                record[57] = CommonUtil.bytesToHexString(packet.data.getData().array());

                // Columns 66 to 69 hold decoded values for reading the log by eye. parseCsv
                // ignores them and recovers these fields from column 57.
                record[66] = String.valueOf(msgSparyPointData.resu_lat);
                record[67] = String.valueOf(msgSparyPointData.resu_lon);
                record[68] = String.valueOf(msgSparyPointData.resu_alt);
                record[69] = String.valueOf(msgSparyPointData.getFormatResumeTime());
            } else if (message instanceof MsgAddOn1 && record != null) {
                MsgAddOn1 msgAddOn1 = (MsgAddOn1) message;
                // This add-on spreads over non-adjacent columns 58, 59, 65, 75 and 77, interleaved
                // with other groups.
                record[58] = String.valueOf(msgAddOn1.lidar_state);
                record[59] = String.valueOf(msgAddOn1.lidar_alt);
                record[65] = String.valueOf(msgAddOn1.rc_rssi);
                record[75] = String.valueOf(msgAddOn1.devStatusRaw);
                record[77] = String.valueOf(msgAddOn1.flowMeter);
            } else if (message instanceof MsgAddOn2 && record != null) {
                MsgAddOn2 msgAddOn2 = (MsgAddOn2) message;

                // Waypoints fill columns 60 to 63, longitude before latitude.
                record[60] = String.valueOf(msgAddOn2.wpA_lon);
                record[61] = String.valueOf(msgAddOn2.wpA_lat);
                record[62] = String.valueOf(msgAddOn2.wpB_lon);
                record[63] = String.valueOf(msgAddOn2.wpB_lat);


            } else if (message instanceof MsgAddOn3 && record != null) {
                //轨迹数据点
                MsgAddOn3 msgAddOn3 = (MsgAddOn3) message;

                // The trajectory point fills columns 70 to 73.
                record[70] = String.valueOf(msgAddOn3.nRecNo);
                record[71] = String.valueOf(msgAddOn3.dRecLatitde);
                record[72] = String.valueOf(msgAddOn3.dRecLongitude);
                record[73] = String.valueOf(msgAddOn3.dRecAltitude);

                // Column 74 is the record's receive time, not a field of the message, formatted in
                // the default time zone. A single S prints milliseconds without padding, so 45 ms
                // after 10:15:30 becomes "10:15:30.45". parseCsv does not read this column.
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.S");
                record[74] = formatter.format(new Date(flightRecord.time));
            }

            // Runs only when handling the last element. It writes the open row and clears it, so
            // close() does not write it again, and only if the file has already been created by an
            // earlier flush.
            if (i==flightRecords.size()-1&&record!=null){
                // With no writer yet, the row stays open and is written later by the next
                // MsgSensorData, which creates the file first.
                if (csvWriter != null) {

                    //add last record
                    csvWriter.writeNext(record, false);
                    record = null;
                    Log.d("flightData","save data end");

                }
            }
            i++;
        }
    }


    /**
     * Single-record form of the batch method with the same column layout, except that it never
     * writes at the end. The open row goes to disk only when the next MsgSensorData arrives or
     * close() runs. Non-sensor messages that arrive with no open row return immediately.
     */
    public synchronized void writeCsv(FlightRecord flightRecord) throws IOException {
        TXGLinkMessage message = flightRecord.message;
        TXGLinkPacket packet = flightRecord.packet;

            if (message instanceof MsgSensorData) {
                //save old record
                if (record != null) {
                    //第一行
                    if (csvWriter == null) {
                        // As in the batch method, the header is written once, just before the
                        // first data row, and any existing file at path is replaced.
                        Writer writer = new OutputStreamWriter(new FileOutputStream(path));
                        csvWriter = new CSVWriter(writer);
                        csvWriter.writeNext(csvHeader, false);
                        Log.d("flightData","write header");
                    }
                    csvWriter.writeNext(record, false);
                    Log.d("flightData","save data:"+record);
                }
                //start one a new record
                record = new String[78];
                // Shares index with the batch method, so rows from both methods are numbered in
                // one sequence.
                record[0] = String.valueOf(index++);
                record[1] = String.valueOf(flightRecord.time);

                MsgSensorData msgSensorData = (MsgSensorData) message;

                record[2] = String.valueOf(msgSensorData.gyro_x);
                record[3] = String.valueOf(msgSensorData.gyro_y);
                record[4] = String.valueOf(msgSensorData.gyro_z);
                record[5] = String.valueOf(msgSensorData.accel_x);
                record[6] = String.valueOf(msgSensorData.accel_y);
                record[7] = String.valueOf(msgSensorData.accel_z);
                record[8] = String.valueOf(msgSensorData.mag_x);
                record[9] = String.valueOf(msgSensorData.mag_y);
                record[10] = String.valueOf(msgSensorData.mag_z);

            } else if (message instanceof MsgPose) {
                // Returning here matches the batch method's record != null test: nothing follows
                // the if-chain, so the message is simply dropped.
                if (record == null) {
                    return;
                }
                MsgPose msgPose = (MsgPose) message;
                record[11] = String.valueOf(msgPose.theta);
                record[12] = String.valueOf(msgPose.phi);
                record[13] = String.valueOf(msgPose.psi);
                record[14] = String.valueOf( msgPose.speed_north);
                record[15] = String.valueOf(msgPose.speed_east);
                record[16] = String.valueOf(msgPose.climbRate);
                record[17] = String.valueOf(msgPose.lat);
                record[18] = String.valueOf(msgPose.lon);
                record[19] = String.valueOf(msgPose.relaAlt);
            } else if (message instanceof MsgStatusMonitor) {
                if (record == null) {
                    return;
                }

                MsgStatusMonitor msgStatusMonitor = (MsgStatusMonitor) message;
                record[20] = String.valueOf(msgStatusMonitor.warningCodeValue);
                record[21] = String.valueOf(msgStatusMonitor.throttle_out);
                record[22] = String.valueOf(msgStatusMonitor.batt_voltage);
                record[23] = String.valueOf(msgStatusMonitor.flightState);
                record[24] = String.valueOf(msgStatusMonitor.shock_exp);
                record[25] = String.valueOf(msgStatusMonitor.flightTime);
                record[26] = String.valueOf(msgStatusMonitor.D_RTL);
            } else if (message instanceof MsgGPSData) {
                if (record == null) {
                    return;
                }
                MsgGPSData msgGpsData = (MsgGPSData) message;
                record[27] = String.valueOf(msgGpsData.sat_Num);
                record[28] = String.valueOf(msgGpsData.lat);
                record[29] = String.valueOf(msgGpsData.lon);
                record[30] = String.valueOf(msgGpsData.alt);
                record[31] = String.valueOf(msgGpsData.velocity);
                record[32] = String.valueOf(msgGpsData.vel_D);
                record[33] = String.valueOf(msgGpsData.HAcc);
                record[34] = String.valueOf(msgGpsData.state);

            } else if (message instanceof MsgIMUData) {
                if (record == null) {
                    return;
                }
                MsgIMUData msgImuData = (MsgIMUData) message;
                record[35] = String.valueOf(msgImuData.accel_x);
                record[36] = String.valueOf(msgImuData.accel_y);
                record[37] = String.valueOf(msgImuData.accel_z);
                record[38] = String.valueOf(msgImuData.theta);
                record[39] = String.valueOf(msgImuData.phi);
                record[40] = String.valueOf(msgImuData.psi);

            } else if (message instanceof MsgControllerData) {
                if (record == null) {
                    return;
                }
                MsgControllerData msgControllerData = (MsgControllerData) message;
                record[41] = String.valueOf(msgControllerData.rc_ail);
                record[42] = String.valueOf( msgControllerData.rc_ele);
                record[43] = String.valueOf( msgControllerData.rc_thr);
                record[44] = String.valueOf( msgControllerData.rc_rud);
                record[45] = String.valueOf( msgControllerData.rc_mode);
                record[46] = String.valueOf( msgControllerData.rc_AUX1);
                record[47] = String.valueOf( msgControllerData.rc_AUX2);
                record[48] = String.valueOf( msgControllerData.rc_AUX3);
            } else if (message instanceof MsgPWMData) {
                if (record == null) {
                    return;
                }
                MsgPWMData msgPwmData = (MsgPWMData) message;

                record[49] = String.valueOf(msgPwmData.m1);
                record[50] = String.valueOf(msgPwmData.m2);
                record[51] = String.valueOf(msgPwmData.m3);
                record[52] = String.valueOf(msgPwmData.m4);
                record[53] = String.valueOf(msgPwmData.m5);
                record[54] = String.valueOf(msgPwmData.m6);
                record[55] = String.valueOf(msgPwmData.m7);
                record[56] = String.valueOf(msgPwmData.m8);
            } else if (message instanceof MsgSparyPointData) {
                if (record == null) {
                    return;
                }
                MsgSparyPointData msgSparyPointData = (MsgSparyPointData) message;

                // Same hex capture as in the batch method. parseCsv decodes the spray-point fields
                // from this string, so it must hold the full payload in field order.
                record[57] = CommonUtil.bytesToHexString(packet.data.getData().array());

                record[66] = String.valueOf(msgSparyPointData.resu_lat);
                record[67] = String.valueOf(msgSparyPointData.resu_lon);
                record[68] = String.valueOf(msgSparyPointData.resu_alt);
                record[69] = String.valueOf(msgSparyPointData.getFormatResumeTime());
            } else if (message instanceof MsgAddOn1) {
                if (record == null) {
                    return;
                }
                MsgAddOn1 msgAddOn1 = (MsgAddOn1) message;
                record[58] = String.valueOf(msgAddOn1.lidar_state);
                record[59] = String.valueOf(msgAddOn1.lidar_alt);
                record[65] = String.valueOf(msgAddOn1.rc_rssi);
                record[75] = String.valueOf(msgAddOn1.devStatusRaw);
                record[77] = String.valueOf(msgAddOn1.flowMeter);
            } else if (message instanceof MsgAddOn2) {
                if (record == null) {
                    return;
                }
                MsgAddOn2 msgAddOn2 = (MsgAddOn2) message;

                record[60] = String.valueOf(msgAddOn2.wpA_lon);
                record[61] = String.valueOf(msgAddOn2.wpA_lat);
                record[62] = String.valueOf(msgAddOn2.wpB_lon);
                record[63] = String.valueOf(msgAddOn2.wpB_lat);


            } else if (message instanceof MsgAddOn3) {
                if (record == null) {
                    return;
                }
                //轨迹数据点
                MsgAddOn3 msgAddOn3 = (MsgAddOn3) message;

                record[70] = String.valueOf(msgAddOn3.nRecNo);
                record[71] = String.valueOf(msgAddOn3.dRecLatitde);
                record[72] = String.valueOf(msgAddOn3.dRecLongitude);
                record[73] = String.valueOf(msgAddOn3.dRecAltitude);

                // As in the batch method, this is the receive time rather than a message field,
                // and parseCsv does not read it back.
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.S");
                record[74] = formatter.format(new Date(flightRecord.time));
            }

    }


    /**
     * Reads the whole file at path and returns, for each data row in file order, its 1-based
     * position mapped to the messages rebuilt from it. A column group becomes a message only when
     * its first column is non-empty, and each message carries the row's column-1 time. A row that
     * fails to parse is printed and keeps whatever messages were added before the failure, so the
     * map has one entry per data row either way.
     */
    public LinkedHashMap<Integer,List<FlightRecord>> parseCsv() throws IOException {
        LinkedHashMap<Integer,List<FlightRecord>> flightRecords = new LinkedHashMap<>();
        // Read with the platform default charset, as the writers write. The reader is closed along
        // with csvReader when the try block ends.
        Reader reader = new InputStreamReader(new FileInputStream(path));

        List<String[]> list;
        try (CSVReader csvReader = new CSVReader(reader)) {
            // skip the header line
            csvReader.readNext();
            // All rows are loaded into memory before any is converted; a file with no data rows
            // yields an empty map.
            list = csvReader.readAll();
        }
        // Map key counter, independent of the index stored in column 0.
        int i = 1;
        for (String[] record : list){
            try {
                List<FlightRecord> flightRecordList = new ArrayList<>();
                // Put into the map before any parsing, so a bad row still appears with an empty or
                // partial list.
                flightRecords.put(i,flightRecordList);

                // The result is discarded; this parse only makes a row whose column 0 is not an
                // integer fail before any message is built.
                Integer.parseInt(record[0]);
                long time = Long.parseLong(record[1]);

                // Absence test for each group: a null or empty cell means that message type never
                // reached the row. Only the group's first column is tested, so an empty cell later
                // in the group throws and ends the row.
                if (!TextUtils.isEmpty(record[2])) {
                    MsgSensorData msgSensorData = new MsgSensorData();
                    msgSensorData.gyro_x = Float.parseFloat(record[2]);
                    msgSensorData.gyro_y = Float.parseFloat(record[3]);
                    msgSensorData.gyro_z = Float.parseFloat(record[4]);
                    msgSensorData.accel_x = Float.parseFloat(record[5]);
                    msgSensorData.accel_y = Float.parseFloat(record[6]);
                    msgSensorData.accel_z = Float.parseFloat(record[7]);
                    msgSensorData.mag_x = Float.parseFloat(record[8]);
                    msgSensorData.mag_y = Float.parseFloat(record[9]);
                    msgSensorData.mag_z = Float.parseFloat(record[10]);
                    FlightRecord flightRecord = new FlightRecord(time, msgSensorData);
                    flightRecordList.add(flightRecord);
                }
                // Columns 11 to 13 must hold integers. A value with a decimal point throws
                // NumberFormatException and drops this group and every later group of the row.
                if (!TextUtils.isEmpty(record[11])) {
                    MsgPose msgPose = new MsgPose();
                    msgPose.theta = Integer.parseInt(record[11]);
                    msgPose.phi = Integer.parseInt(record[12]);
                    msgPose.psi = Integer.parseInt(record[13]);
                    msgPose.speed_north = Float.parseFloat(record[14]);
                    msgPose.speed_east = Float.parseFloat(record[15]);
                    msgPose.climbRate = Float.parseFloat(record[16]);
                    msgPose.lat = Double.parseDouble(record[17]);
                    msgPose.lon = Double.parseDouble(record[18]);
                    msgPose.relaAlt = Float.parseFloat(record[19]);
                    FlightRecord flightRecord = new FlightRecord(time, msgPose);
                    flightRecordList.add(flightRecord);
                }
                // Column 20 goes through Short.parseShort, so a value outside -32768 to 32767
                // fails the row.
                if (!TextUtils.isEmpty(record[20])) {
                    MsgStatusMonitor msgStatusMonitor = new MsgStatusMonitor();
                    msgStatusMonitor.warningCodeValue = Short.parseShort(record[20]);
                    msgStatusMonitor.throttle_out = Integer.parseInt(record[21]);
                    msgStatusMonitor.batt_voltage = Float.parseFloat(record[22]);
                    msgStatusMonitor.flightState = Integer.parseInt(record[23]);
                    msgStatusMonitor.shock_exp = Float.parseFloat(record[24]);
                    // Flight time and distance are the only status columns allowed to be empty;
                    // they default to 0.
                    msgStatusMonitor.flightTime = Integer.parseInt(TextUtils.isEmpty(record[25])?"0":record[25]);
                    msgStatusMonitor.D_RTL = Integer.parseInt(TextUtils.isEmpty(record[26])?"0":record[26]);
                    FlightRecord flightRecord = new FlightRecord(time, msgStatusMonitor);
                    flightRecordList.add(flightRecord);
                }
                // GPS satellite count and fix state are read as integers, position as doubles and
                // the rest as floats.
                if (!TextUtils.isEmpty(record[27])) {
                    MsgGPSData msgGpsData = new MsgGPSData();
                    msgGpsData.sat_Num = Integer.parseInt(record[27]);
                    msgGpsData.lat = Double.parseDouble(record[28]);
                    msgGpsData.lon = Double.parseDouble(record[29]);
                    msgGpsData.alt = Float.parseFloat(record[30]);
                    msgGpsData.velocity = Float.parseFloat(record[31]);
                    msgGpsData.vel_D = Float.parseFloat(record[32]);
                    msgGpsData.HAcc = Float.parseFloat(record[33]);
                    msgGpsData.state = Integer.parseInt(record[34]);
                    FlightRecord flightRecord = new FlightRecord(time, msgGpsData);
                    flightRecordList.add(flightRecord);
                }
                if (!TextUtils.isEmpty(record[35])) {
                    MsgIMUData msgImuData = new MsgIMUData();
                    msgImuData.accel_x = Float.parseFloat(record[35]);
                    msgImuData.accel_y = Float.parseFloat(record[36]);
                    msgImuData.accel_z = Float.parseFloat(record[37]);
                    msgImuData.theta = Float.parseFloat(record[38]);
                    msgImuData.phi = Float.parseFloat(record[39]);
                    msgImuData.psi = Float.parseFloat(record[40]);
                    FlightRecord flightRecord = new FlightRecord(time, msgImuData);
                    flightRecordList.add(flightRecord);
                }
                if (!TextUtils.isEmpty(record[41])) {
                    MsgControllerData msgControllerData = new MsgControllerData();
                    msgControllerData.rc_ail = Integer.parseInt(record[41]);
                    msgControllerData.rc_ele = Integer.parseInt(record[42]);
                    msgControllerData.rc_thr = Integer.parseInt(record[43]);
                    msgControllerData.rc_rud = Integer.parseInt(record[44]);
                    msgControllerData.rc_mode = Integer.parseInt(record[45]);
                    msgControllerData.rc_AUX1 = Integer.parseInt(record[46]);
                    msgControllerData.rc_AUX2 = Integer.parseInt(record[47]);
                    msgControllerData.rc_AUX3 = Integer.parseInt(record[48]);
                    FlightRecord flightRecord = new FlightRecord(time, msgControllerData);
                    flightRecordList.add(flightRecord);

                }
                if (!TextUtils.isEmpty(record[49])) {
                    MsgPWMData msgPwmData = new MsgPWMData();
                    msgPwmData.m1 = Integer.parseInt(record[49]);
                    msgPwmData.m2 = Integer.parseInt(record[50]);
                    msgPwmData.m3 = Integer.parseInt(record[51]);
                    msgPwmData.m4 = Integer.parseInt(record[52]);
                    msgPwmData.m5 = Integer.parseInt(record[53]);
                    msgPwmData.m6 = Integer.parseInt(record[54]);
                    msgPwmData.m7 = Integer.parseInt(record[55]);
                    msgPwmData.m8 = Integer.parseInt(record[56]);
                    FlightRecord flightRecord = new FlightRecord(time, msgPwmData);
                    flightRecordList.add(flightRecord);

                }
                // The spray-point group is rebuilt from the hex in column 57, not from the decoded
                // columns 66 to 69.
                if (!TextUtils.isEmpty(record[57])) {
                    MsgSparyPointData msgSparyPointData = new MsgSparyPointData();

                    byte[] bts = CommonUtil.hexStringToByte(record[57]);
                    // The buffer is sized 20 and filled from the hex. The reads below follow
                    // resetIndex and take the fields in a fixed order that must match the byte
                    // order the message was captured in.
                    TXGLinkPayload payload = new TXGLinkPayload(20);
                    payload.putByteArr(bts);
                    payload.resetIndex();

                    msgSparyPointData.resu_flag = payload.getByte();
                    msgSparyPointData.resu_roll_mode = payload.getByte();
                    msgSparyPointData.resu_pitch_mode = payload.getByte();
                    msgSparyPointData.resu_stick_dir = payload.getByte();
                    // Altitude and yaw are stored as hundredths: a raw 1234 becomes 12.34.
                    msgSparyPointData.resu_alt = (float)payload.getShort()/100;
                    msgSparyPointData.resu_yaw = (float)payload.getShort()/100;
                    // Coordinates are stored scaled by ten million: a raw 1203456789 becomes
                    // 120.3456789.
                    msgSparyPointData.resu_lon = (double)payload.getInt()/10000000;
                    msgSparyPointData.resu_lat= (double)payload.getInt()/10000000;
                    msgSparyPointData.resu_mon = payload.getUnsignedByte();
                    msgSparyPointData.resu_day = payload.getUnsignedByte();
                    msgSparyPointData.resu_hour = payload.getUnsignedByte();
                    msgSparyPointData.resu_min = payload.getUnsignedByte();

                    FlightRecord flightRecord = new FlightRecord(time, msgSparyPointData);
                    flightRecordList.add(flightRecord);
                }
                // Once column 58 is set, columns 58 and 59 are required. Columns 65, 75 and 77 are
                // optional and keep the message's own defaults when empty.
                if (!TextUtils.isEmpty(record[58])) {
                    MsgAddOn1 msgAddOn1 = new MsgAddOn1();

                        msgAddOn1.lidar_state = Integer.parseInt(record[58]);
                        msgAddOn1.lidar_alt = Float.parseFloat(record[59]);
                    if (!TextUtils.isEmpty(record[65])) {
                        msgAddOn1.rc_rssi = Integer.parseInt(record[65]);
                    }

                    if (!TextUtils.isEmpty(record[75])) {
                        // Byte.parseByte accepts only -128 to 127, so a larger value fails the
                        // rest of the row.
                        msgAddOn1.devStatusRaw = Byte.parseByte(record[75]);
                    }

                    if (!TextUtils.isEmpty(record[77])) {
                        msgAddOn1.flowMeter = Integer.parseInt(record[77]);
                    }
                    FlightRecord flightRecord = new FlightRecord(time, msgAddOn1);
                    flightRecordList.add(flightRecord);

                }
                // Waypoints need all four columns 60 to 63 once 60 is set.
                if (!TextUtils.isEmpty(record[60])) {
                    MsgAddOn2 msgAddOn2 = new MsgAddOn2();

                    msgAddOn2.wpA_lon = Double.parseDouble(record[60]);
                    msgAddOn2.wpA_lat = Double.parseDouble(record[61]);
                    msgAddOn2.wpB_lon = Double.parseDouble(record[62]);
                    msgAddOn2.wpB_lat = Double.parseDouble(record[63]);

                    FlightRecord flightRecord = new FlightRecord(time, msgAddOn2);
                    flightRecordList.add(flightRecord);

                }

                // Column 64 becomes a MsgParamsUpload carrying only the spray width, parsed as an
                // integer count of hundredths: "450" gives 4.5.
                if (!TextUtils.isEmpty(record[64])) {
                    MsgParamsUpload msgParamsUpload = new MsgParamsUpload();

                    msgParamsUpload.sparyWidth = Integer.parseInt(record[64])/100.0f;

                    FlightRecord flightRecord = new FlightRecord(time, msgParamsUpload);
                    flightRecordList.add(flightRecord);

                }
                // The trajectory point needs column 70; its coordinates and altitude default to 0
                // when empty.
                if (!TextUtils.isEmpty(record[70])) {
                    MsgAddOn3 msgAddOn3 = new MsgAddOn3();

                    msgAddOn3.nRecNo = Integer.parseInt(record[70]);
                    msgAddOn3.dRecLatitde = Double.parseDouble(TextUtils.isEmpty(record[71])?"0":record[71]);
                    msgAddOn3.dRecLongitude = Double.parseDouble(TextUtils.isEmpty(record[72])?"0":record[72]);
                    msgAddOn3.dRecAltitude = Float.parseFloat(TextUtils.isEmpty(record[73])?"0":record[73]);

                    FlightRecord flightRecord = new FlightRecord(time, msgAddOn3);
                    flightRecordList.add(flightRecord);

                }

            }catch (Exception e){
                // Any failure is only printed, including a row with fewer than 78 fields, which
                // throws ArrayIndexOutOfBoundsException. Parsing continues with the next row.
                e.printStackTrace();
            }
            // Advanced outside the try, so keys stay in step with row positions even after a
            // failure.
            i++;
        }

        // LinkedHashMap keeps keys in file order, so iterating the result replays the log from
        // first row to last.
        return flightRecords;
    }

    /**
     * Finishes a log: writes the row still open, if any, then closes the writer. Both steps happen
     * only when an earlier write-out created the writer.
     */
    public void close() {

        if (csvWriter != null) {
            if (record != null && record.length != 0) {
                csvWriter.writeNext(record, false);
            }
            try {
                // Closing the CSVWriter flushes its buffered output and closes the file stream; an
                // IOException here is printed, not thrown.
                csvWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
