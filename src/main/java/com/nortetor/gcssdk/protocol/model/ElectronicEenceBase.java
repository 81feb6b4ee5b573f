package com.nortetor.gcssdk.protocol.model;

/**
 * Common part of an electronic fence: its id, its kind (0 airport, 1 polygon, 2 sector) and its
 * height limit in metres.
 */
public abstract class ElectronicEenceBase {

    public int id;
    public int type;
    public double heightLimit;

    /**
     * The kind is given here; id and heightLimit stay 0 until set.
     */
    public ElectronicEenceBase(int type) {
        this.type = type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setHeightLimit(double heightLimit) {
        this.heightLimit = heightLimit;
    }
}
