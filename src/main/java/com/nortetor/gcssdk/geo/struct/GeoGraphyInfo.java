/*
 * One named region from an imported file: a 1-based id, a name, and its boundary points in file
 * order. endPointCount and the point list are set separately, either through initialize and add or
 * through the two setters, so they agree only when callers keep them in step.
 * isStartAndEndCoordinateRepeated both tests and changes the data.
 */
package com.nortetor.gcssdk.geo.struct;

import java.util.ArrayList;

public class GeoGraphyInfo {

    /**
     * A region needs at least three boundary points to enclose an area.
     */
    private static final int MIN_ENDPOINT_SIZE = 3;

    private int id = 0;                     // 区域ID
    private String name = null;             // 区域名称
    private int endPointCount = 0;          // 区域端点个数
    private ArrayList<GeoCoordinates> endPointArray = null;             // 端点列表

    /**
     * 初始化区域信息数据结构
     *
     * @param endPointCount 区域端点数量
     * @return 成功返回true, 否则false
     */
    public boolean initialize(int endPointCount) {
        // Fewer than 3 points returns false and leaves the point list null, so later add calls are
        // ignored. Success sets the expected count and starts an empty list.
        boolean status = false;

        // 判断区域端点数量是否有效
        if (MIN_ENDPOINT_SIZE > endPointCount) {
            status = false;
        } else {
            this.endPointCount = endPointCount;
            endPointArray = new ArrayList<GeoCoordinates>();
            status = true;
        }

        return status;
    }

    /**
     * 增加区域坐标信息
     *
     * @param coordinates 坐标对象信息
     */
    public void add(GeoCoordinates coordinates) {
        // 判断坐标对象和端点列表对象是否有效
        if ((null != coordinates) && (null != endPointArray)) {
            endPointArray.add(coordinates);
        }
    }

    /**
     * 判断起始和终止坐标是否是相同的值
     *
     * @return 是相同的返回true, 否则false
     */
    public boolean isStartAndEndCoordinateRepeated() {
        // Has a side effect: when the last point repeats the first, the last point is removed and
        // endPointCount drops by one. For example, a closed ring of 5 points becomes 4 points and
        // returns true; calling it again compares the new last point and normally returns false.
        if (null == endPointArray) {
            return false;
        }

        // 取出列表中所有端点数量
        int count = endPointArray.size();
        // 判断起点和终点数量是否正确
        if (2 > count) {
            return false;
        }

        // 取起点坐标对象
        GeoCoordinates start = endPointArray.get(0);
        // 取终点坐标对象
        GeoCoordinates end = endPointArray.get(count - 1);

        // 判断起点和终点是否相同
        boolean retCode = false;
        if (isEqualOfDouble(start.getLongitude(), end.getLongitude()) &&
                isEqualOfDouble(start.getLatitude(), end.getLatitude())) {
            // 删除终点
            endPointArray.remove(count - 1);
            endPointCount--;

            retCode = true;
        } else {
            retCode = false;
        }

        return retCode;
    }

    /**
     * 判断两个浮点型是否相等
     *
     * @param x 第一个要判断的浮点型的值
     * @param y 第二个要判断的浮点型的值
     * @return 相等返回true, 否则false
     */
    private boolean isEqualOfDouble(double x, double y) {
        // Tolerance of 1e-8 degrees, so 116.3 and 116.300000005 count as equal, but 116.3 and
        // 116.3000001 do not.
        return (Math.abs(x - y) < 1e-8);
    }

    public int getEndPointCount() {
        return endPointCount;
    }

    public ArrayList<GeoCoordinates> getEndPointArray() {
        return endPointArray;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEndPointCount(int endPointCount) {
        this.endPointCount = endPointCount;
    }

    public void setEndPointArray(ArrayList<GeoCoordinates> endPointArray) {
        this.endPointArray = endPointArray;
    }

}
