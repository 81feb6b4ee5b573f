/*
 * Requests one stored electronic fence by id and decodes the reply into one of three shape models.
 * pack sends a one-byte body under control 50. unpack rewinds the payload and reads a four-byte
 * id, a type byte and a height limit. Type 0 then fills an AirportElectronicEence with twelve
 * corner points and four radii, type 1 a PolygonElectronicEence with bottom and top point rings,
 * and type 2 a SectorElectronicEence with origin, radius and directions. getElectronicEence hands
 * the decoded model to the caller after unpack has run.
 */
package com.nortetor.gcssdk.protocol.caac;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.model.AirportElectronicEence;
import com.nortetor.gcssdk.protocol.model.ElectronicEenceBase;
import com.nortetor.gcssdk.protocol.model.GeoPoint;
import com.nortetor.gcssdk.protocol.model.PolygonElectronicEence;
import com.nortetor.gcssdk.protocol.model.SectorElectronicEence;

public class MsgFetchElectronicEence extends TXGLinkMessage {

    private static final int REQUEST_LENGTH = 1;
    /**
     * Same control value that MsgGetElectronicEenceSize uses; the two requests differ only in body
     * length, one byte here against none there.
     */
    public static final int TXG_MSG_ELECTRONIC_EENCE_HEAD = 50;

    private int id = 0;
    /**
     * Stays null until unpack meets type 0, 1 or 2; an unmatched type leaves whatever an earlier
     * unpack stored.
     */
    private ElectronicEenceBase electronicEence = null;

    public MsgFetchElectronicEence(int id) {
        this.id = id;
    }

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket packet = new TXGLinkPacket(REQUEST_LENGTH);
        packet.control = TXG_MSG_ELECTRONIC_EENCE_HEAD;
        // The cast keeps only the low eight bits, so an id of 300 goes out as 44.
        packet.data.putByte((byte)id);
        return packet;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {
        packet.data.resetIndex();
        // The reply carries the id as a four-byte int, and it replaces the id given to the
        // constructor.
        id = packet.data.getInt();
        int type = packet.data.getByte();
        // The cast binds before the division, so fractions survive: a raw 12050 becomes 120.5.
        double maxHeightLimit = (double)packet.data.getInt() / 100;
        switch (type) {
            case 0:
                electronicEence = new AirportElectronicEence();
                AirportElectronicEence airportElectronicEence = (AirportElectronicEence) electronicEence;
                airportElectronicEence.setId(id);
                airportElectronicEence.setHeightLimit(maxHeightLimit);
                // Coordinates are fixed-point values in units of 1e-7, so a raw 1165000000 becomes
                // 116.5. The twelve points are read a1 to c4, longitude before latitude, and this
                // order must match the sender byte for byte.
                airportElectronicEence.a1.lon = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.a1.lat = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.a2.lon = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.a2.lat = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.a3.lon = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.a3.lat = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.a4.lon = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.a4.lat = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.b1.lon = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.b1.lat = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.b2.lon = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.b2.lat = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.b3.lon = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.b3.lat = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.b4.lon = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.b4.lat = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.c1.lon = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.c1.lat = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.c2.lon = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.c2.lat = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.c3.lon = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.c3.lat = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.c4.lon = (double)packet.data.getInt() / 10000000;
                airportElectronicEence.c4.lat = (double)packet.data.getInt() / 10000000;
                // Four radii follow the points in the order C2B2, B3C3, C4B4, B1C1, each in
                // hundredths, so 35000 reads as 350.0.
                airportElectronicEence.radiusC2B2 = (double)packet.data.getInt() / 100;
                airportElectronicEence.radiusB3C3 = (double)packet.data.getInt() / 100;
                airportElectronicEence.radiusC4B4 = (double)packet.data.getInt() / 100;
                airportElectronicEence.radiusB1C1 = (double)packet.data.getInt() / 100;
                break;
            case 1:
                electronicEence = new PolygonElectronicEence();
                PolygonElectronicEence polygonElectronicEence = (PolygonElectronicEence)electronicEence;
                polygonElectronicEence.setId(id);
                polygonElectronicEence.setHeightLimit(maxHeightLimit);
                // One count byte sizes both rings: a count of 4 means four bottom pairs then four
                // top pairs, 64 bytes of coordinates in all.
                polygonElectronicEence.endPointSize = packet.data.getByte();
                for (int i = 0; i < polygonElectronicEence.endPointSize; i++) {
                    GeoPoint point = new GeoPoint();
                    point.lon = (double) packet.data.getInt() / 10000000;
                    point.lat = (double) packet.data.getInt() / 10000000;
                    polygonElectronicEence.lstBottomPoint.add(point);
                }
                // The top ring is read only after the whole bottom ring and reuses the same count,
                // so both lists end up the same length.
                for (int i = 0; i < polygonElectronicEence.endPointSize; i++) {
                    GeoPoint point = new GeoPoint();
                    point.lon = (double) packet.data.getInt() / 10000000;
                    point.lat = (double) packet.data.getInt() / 10000000;
                    polygonElectronicEence.lstTopPoint.add(point);
                }
                break;
            case 2:
                electronicEence = new SectorElectronicEence();
                SectorElectronicEence sectorElectronicEence = (SectorElectronicEence)electronicEence;
                sectorElectronicEence.setId(id);
                sectorElectronicEence.setHeightLimit(maxHeightLimit);
                sectorElectronicEence.originPoint.lon = (double)packet.data.getInt() / 10000000;
                sectorElectronicEence.originPoint.lat = (double)packet.data.getInt() / 10000000;
                // Radius is in hundredths and the two directions in tenths, so a raw direction of
                // 2705 reads as 270.5.
                sectorElectronicEence.radius = (double)packet.data.getInt() / 100;
                sectorElectronicEence.startDirection = (double)packet.data.getInt() / 10;
                sectorElectronicEence.endDirection = (double)packet.data.getInt() / 10;
                break;
        }
    }

    /**
     * Returns null until an unpack has decoded type 0, 1 or 2.
     */
    public ElectronicEenceBase getElectronicEence() {
        return electronicEence;
    }
}
