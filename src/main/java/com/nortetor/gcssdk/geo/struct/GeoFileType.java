/*
 * Shared constants: suffixes without a leading dot, and the integer type codes used by the
 * scanner, the parsers and GeoUtils.
 */
package com.nortetor.gcssdk.geo.struct;

public class GeoFileType {

    // KML后缀文件
    public static final String GEO_SUFFIX_KML = "kml";
    // KMZ后缀文件
    public static final String GEO_SUFFIX_KMZ = "kmz";
    // SHP后缀文件
    public static final String GEO_SUFFIX_SHP = "shp";
    // SHX后缀文件
    public static final String GEO_SUFFIX_SHX = "shx";
    // DBF后缀文件
    public static final String GEO_SUFFIX_DBF = "dbf";
    // PRJ后缀文件
    public static final String GEO_SUFFIX_PRJ = "prj";

    // 无类型
    public static final int GEO_FILE_NULL = -1;
    // KML后缀文件
    public static final int GEO_FILE_KML = 0;
    // KMZ后缀文件
    public static final int GEO_FILE_KMZ = 1;
    // SHP后缀文件
    public static final int GEO_FILE_SHP = 2;
    // 多种类型
    public static final int GEO_FILE_BOTH = 3;

}
