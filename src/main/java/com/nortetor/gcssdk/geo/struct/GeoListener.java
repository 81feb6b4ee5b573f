package com.nortetor.gcssdk.geo.struct;

import java.util.ArrayList;

/**
 * Both callbacks are called on the worker thread, not the thread that started the scan or import.
 */
public interface GeoListener {

    /**
     * 本方法为异步回调函数，扫描指定根目录及子目录所有地理信息文件时调用该函数
     *
     * @param retCode    本函数执行结果:0 成功, -1 失败
     * @param resultList 本函数所扫描的地理信息文件列表
     */
    public void onFileScanFinished(int retCode, ArrayList<GeoFileInfo> resultList);

    /**
     * 此回调函数为SDK异步调用APP进行导入操作后的通知
     *
     * @param errorCode       导入异步操作后的错误码
     * @param impFileNum      导入的区域数量
     * @param fileImportedArr 导入文件的区域信息数据列表
     */
    public void onFileImported(int errorCode, int impFileNum, ArrayList<GeoGraphyInfo> fileImportedArr);
}
