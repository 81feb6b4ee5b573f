/*
 * Decodes and encodes the 12-byte status-monitor telemetry under control 67. unpack reads the
 * fields in layout order and spreads the warning word into one flag per bit, and pack writes the
 * same layout back. getFlyMode and getFaultList look up localized strings by enum ordinal in the
 * two resource tables, so the tables must keep the order of FlightMode and WarningType.
 */
package com.nortetor.gcssdk.protocol.telemeasuringdata;

import android.content.Context;

import com.nortetor.gcssdk.R;
import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.type.FlightMode;
import com.nortetor.gcssdk.protocol.type.WarningType;

import java.util.ArrayList;
import java.util.List;

/**
 * Description :状态监控
 * Payload (12 bytes, little-endian): warning bits u16 (bit n = WarningType ordinal n), throttle %
 * u8, battery voltage x100 u16, flight state u8 (low nibble the FlightMode ordinal, bit 4 set
 * while the motors are unlocked), vibration index x100 u16, flight time s u16, distance to home
 * m u16.
 */
public class MsgStatusMonitor extends TXGLinkMessage {
    public static final int TXG_MSG_STATUS_MONITOR_CONTROL = 67;
    public static final int TXG_MSG_STATUS_MONITOR_LENGTH = 12;
    public static final int FLIGHT_STATE_UNLOCKED = 0x10;

    /**
     * Entry n names the mode whose value in the low nibble is n.
     */
    private static final int[] FLIGHT_MODE_NAMES = {R.string.flight_mode_stabilize,
            R.string.flight_mode_acro, R.string.flight_mode_loiter, R.string.flight_mode_circle,
            R.string.flight_mode_guided, R.string.flight_mode_auto, R.string.flight_mode_rtl,
            R.string.flight_mode_take_off, R.string.flight_mode_land, R.string.flight_mode_hybrid,
            R.string.flight_mode_auto_ab, R.string.flight_mode_freight};
    /**
     * Entry n names the warning of ordinal n, which is also bit n of warningCodeValue.
     */
    private static final int[] WARNING_NAMES = {R.string.warning_lv1, R.string.warning_lv2,
            R.string.warning_fail_safe, R.string.warning_limit_height, R.string.warning_bad_gps,
            R.string.warning_bad_imu, R.string.warning_bad_air_pressure,
            R.string.warning_bad_magness, R.string.warning_vibration_over_load};

    public short warningCodeValue;
    /**
     * Holds one 0-or-1 entry per bit of the 16-bit warning word, filled only by unpack.
     */
    public byte[] warning_code = new byte[16];
    public int throttle_out;
    /**
     * Volts; sent as hundredths, so raw 2520 reads as 25.2 V.
     */
    public float batt_voltage;
    public int flightState;
    public float shock_exp;
    public int flightTime;
    public int D_RTL;

    public MsgStatusMonitor() {
        super();
    }

    public boolean hasLocked() {
        // Example: flightState 0x15 has bit 4 set, so it counts as unlocked, in mode 5.
        return (flightState & FLIGHT_STATE_UNLOCKED) == 0;
    }

    public String getFlyMode(Context context) {
        int mode = flightState & 0x0F;
        // A mode value not below the FlightMode count yields an empty string instead of a table
        // lookup.
        if (mode >= FlightMode.values().length) {
            return "";
        }
        return context.getString(FLIGHT_MODE_NAMES[mode]);
    }

    public List<String> getFaultList(Context context) {
        List<String> faults = new ArrayList<>();
        for (WarningType type : WarningType.values()) {
            // Only bits that have a WarningType are reported; higher bits of the word are skipped.
            if (warning_code[type.ordinal()] == 1) {
                faults.add(context.getString(WARNING_NAMES[type.ordinal()]));
            }
        }
        return faults;
    }

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket msg = new TXGLinkPacket(TXG_MSG_STATUS_MONITOR_LENGTH);
        msg.control = TXG_MSG_STATUS_MONITOR_CONTROL;
        msg.data.putShort(warningCodeValue);
        msg.data.putByte((byte) throttle_out);
        // Rounded to hundredths on the way out, so 25.2 V goes out as 2520.
        msg.data.putUnsignedShort(Math.round(batt_voltage * 100));
        msg.data.putByte((byte) flightState);
        msg.data.putUnsignedShort(Math.round(shock_exp * 100));
        msg.data.putUnsignedShort(flightTime);
        msg.data.putUnsignedShort(D_RTL);
        return msg;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {
        // A payload of any other length leaves every field unchanged.
        if (pack.data != null && pack.data.size() == TXG_MSG_STATUS_MONITOR_LENGTH) {
            // Rewinds the read cursor so decoding starts at the first payload byte.
            pack.data.resetIndex();
            warningCodeValue = pack.data.getShort();
            for (int i = 0; i < warning_code.length; i++) {
                // Bit i becomes warning_code[i]; for example, 0x0005 sets entries 0 and 2. A
                // negative short still gives bit 15, since only the lowest bit is kept after the
                // shift.
                warning_code[i] = (byte) ((warningCodeValue >> i) & 1);
            }
            throttle_out = pack.data.getUnsignedByte();
            batt_voltage = pack.data.getUnsignedShort() / 100.0f;
            flightState = pack.data.getUnsignedByte();
            shock_exp = pack.data.getUnsignedShort() / 100.0f;
            flightTime = pack.data.getUnsignedShort();
            D_RTL = pack.data.getUnsignedShort();
        }
    }
}
