/*
 * Runs one folder scan on its own thread and reports the result exactly once through the
 * listener's onFileScanFinished. The result is -1 with a null list for an empty root, an
 * unsupported type, or a root that is not an existing folder; otherwise it is 0 with the
 * GeoFileInfo list from the breadth-first search. The type code picks the suffixes to search for.
 */
package com.nortetor.gcssdk.geo.struct;

import java.io.File;
import java.util.ArrayList;

public class GeoFileScaner extends Thread {

    private int type = -1;      // 文件类型
    private GeoListener geoListener = null;     // 地理信息文件监听器
    private String rootPath = null;

    /**
     * 构造函数
     *
     * @param path     地理信息文件的根目录
     * @param type     0: kml/kmz
     *                 2: shp
     *                 3: Both
     * @param listener 地理信息文件监听器
     */
    public GeoFileScaner(String path, int type, GeoListener listener) {
        this.rootPath = path;
        this.type = type;
        this.geoListener = listener;
    }

    /**
     * Executes on the scanner thread, so the callback runs there and not on the thread that called
     * start. Each exit calls geoListener, so the scanner needs a non-null listener.
     */
    @Override
    public void run() {
        // 判断根目录路径是否有效
        if ((rootPath == null) || (rootPath.isEmpty())) {
            geoListener.onFileScanFinished(-1, null);
            return;
        }

        // 取得文件扫描的后缀关键字
        String[] searchSuffix = getSearchSuffix();
        if ((null == searchSuffix) || (0 == searchSuffix.length)) {
            // 文件类型错误回调函数
            geoListener.onFileScanFinished(-1, null);
            return;
        }

        // 定义存放地理文件对像的动态数组对像
        ArrayList<GeoFileInfo> geoFiles = new ArrayList<GeoFileInfo>();

        // 查找所有地理文件
        boolean status = findGeoFiles(rootPath, searchSuffix, geoFiles);
        // Only a missing root or invalid arguments give false; a root with no matching files still
        // reports 0 with an empty list.
        if (false == status) {
            // 查找失败回调函数
            geoListener.onFileScanFinished(-1, null);
            return;
        }

        // 扫描目录下所有地理文件回调函数
        geoListener.onFileScanFinished(0, geoFiles);
    }

    /**
     * 查找指定根目录及子目录下的所有文件
     *
     * @param rootDirectory 扫描的根目录
     * @param searchSuffix  搜索的文件后缀
     * @param geoFiles      扫描的所有地理文件
     */
    private boolean findGeoFiles(String rootDirectory, String[] searchSuffix, ArrayList<GeoFileInfo> geoFiles) {
        // 判断参数的有效性
        if ((null == rootDirectory) || (rootDirectory.isEmpty()) || (null == searchSuffix) ||
                (0 == searchSuffix.length) || (null == geoFiles)) {
            return false;
        }

        // 创建File对象
        File rootFolder = new File(rootDirectory);
        // Checked here as well as inside GeoBFS, because bfs returns silently, while this check
        // lets run report -1.
        if ((false == rootFolder.exists()) || (false == rootFolder.isDirectory())) {
            return false;
        }

        // 使用广度优先算法查找文件
        GeoBFS geoBFS = new GeoBFS();
        geoBFS.bfs(rootDirectory, searchSuffix, geoFiles);
        return true;
    }

    /**
     * 取文件扫描的后缀关键字
     *
     * @return 文件扫描的后缀关键字
     */
    private String[] getSearchSuffix() {
        // Type 0 searches both kml and kmz, 2 searches shp, and 3 searches all three; any other
        // code, including KMZ's 1, returns null, which run reports as -1.
        String[] searchSuffix = null;

        switch (type) {
            case GeoFileType.GEO_FILE_KML:
                searchSuffix = new String[]{GeoFileType.GEO_SUFFIX_KML, GeoFileType.GEO_SUFFIX_KMZ};
                break;
            case GeoFileType.GEO_FILE_SHP:
                searchSuffix = new String[]{GeoFileType.GEO_SUFFIX_SHP};
                break;
            case GeoFileType.GEO_FILE_BOTH:
                searchSuffix = new String[]{GeoFileType.GEO_SUFFIX_SHP, GeoFileType.GEO_SUFFIX_KML, GeoFileType.GEO_SUFFIX_KMZ};
                break;
            default:
                break;
        }

        return searchSuffix;
    }

}
