/*
 * Result codes passed as the errorCode of GeoListener.onFileImported: zero means success and each
 * negative value names one failure cause.
 */
package com.nortetor.gcssdk.geo.struct;

public class GeoErrCode {

    public static final int GEO_CODE_SUCCESS = 0;
    public static final int GEO_CODE_FAILURE = -1;
    public static final int GEO_CODE_FILE_INCOMPLETE = -2;
    public static final int GEO_CODE_FILE_NOT_EXIST = -3;
    public static final int GEO_CODE_KMZ_UNZIP_ERROR = -4;
    public static final int GEO_CODE_KML_INVALIDATED = -5;
    public static final int GEO_CODE_CS_NOT_SUPPORT = -6;
}
