/*
 * Base for file importers: a subclass constructor sets the fields, then startImport checks the
 * name and path and runs the subclass's excute on a new thread. excute is expected to report its
 * outcome through geoistener, since startImport returns before any parsing is done. abortImport
 * only interrupts that thread, and any response to the interrupt depends on excute.
 */
package com.nortetor.gcssdk.geo.struct;

public abstract class GeoParserBase {

    protected String fileName = null;					// 文件名称(不包括路径)
    protected String filePath = null;					// 文件路径
    protected int fileType = 0;							// 文件类型: [0:kml, 1: kmz, 2:shp]
    protected GeoListener geoistener = null;					// 地理信息文件监听器
    /**
     * Replaced on every startImport call; abortImport reaches only the latest thread.
     */
    protected Thread mExcuteThread = null;				// 执行导入功能线程对象

    /**
     * 启动导入操作
     *
     * @return 是否成功启动
     */
    public final boolean startImport() {
        // Returns false only for an empty name or path; otherwise it starts a thread and returns
        // true at once.
        boolean result = false;

        // 判断文件名称和文件路径是否有效
        if ((null == fileName) || (fileName.isEmpty()) ||
                (null == filePath) || (filePath.isEmpty())) {
            return false;
        }

        // 创建执行导入操作的线程
        mExcuteThread = new ExcuteThread();
        // 启动执行导入操作的线程
        mExcuteThread.start();
        result = true;

        return result;
    }

    /**
     * 异步中止导入操作
     */
    public final void abortImport() {
        // Sends the interrupt only to a live thread that is not already interrupted; it does not
        // wait for the thread to stop.
        if ((null != mExcuteThread) && (mExcuteThread.isAlive()) && (!(mExcuteThread.isInterrupted()))) {
            // 中止执行导入操作的线程
            mExcuteThread.interrupt();
        }
    }

    /**
     * 执行线程
     */
    private class ExcuteThread extends Thread {

        @Override
        public void run() {
            // 执行导入处理
            excute();
        }

    }

    /**
     * Runs on the import thread and must send its result to geoistener itself.
     */
    protected abstract void excute();

}
