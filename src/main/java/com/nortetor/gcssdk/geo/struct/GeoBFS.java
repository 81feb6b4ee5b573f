/*
 * Walks a folder tree breadth-first and appends a GeoFileInfo for every regular file whose name
 * ends with one of the given suffixes, tagged with the type code derived from that suffix. Folders
 * are visited in queue order, so files nearer the root are listed before files in deeper folders.
 * Invalid arguments or a root that is not an existing folder return at once and leave the result
 * list unchanged.
 */
package com.nortetor.gcssdk.geo.struct;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;

public class GeoBFS {

    /**
     * 广度优先算法查找文件
     *
     * @param rootDirectory 根目录
     * @param searchSuffix  搜索的后缀关键字
     * @param resultList    保存搜索到的地理文件信息
     */
    public void bfs(String rootDirectory, String[] searchSuffix, ArrayList<GeoFileInfo> resultList) {
        // 判断参数的有效性
        if ((null == rootDirectory) || (rootDirectory.isEmpty()) || (null == searchSuffix) ||
                (0 == searchSuffix.length) || (null == resultList)) {
            return;
        }

        // 创建File对象
        File rootFolder = new File(rootDirectory);
        if ((false == rootFolder.exists()) || (false == rootFolder.isDirectory())) {
            return;
        }

        // 创建双端队列
        ArrayDeque<File> arrayDeque = new ArrayDeque<File>();
        String fileName = null;
        String filePath = null;
        // 将根目录添加到队列的尾部
        arrayDeque.offer(rootFolder);

        // 当队列中有元素时
        int fileType = -1;
        // Each loop pops one folder and queues its subfolders at the tail, which gives
        // level-by-level order: root files first, then files one level down, and so on.
        while (false == arrayDeque.isEmpty()) {
            // 弹出队列头部元素
            File folder = arrayDeque.poll();

            // 取得該目录下的所有文件及目录列表
            File[] subFolderFile = folder.listFiles();
            // 无法读取的目录直接跳过
            if (null == subFolderFile) {
                // listFiles returns null for a folder that cannot be read; such a folder is
                // skipped and the walk goes on.
                continue;
            }

            // 遍历目录中的每一个子文件及个目录
            for (File file : subFolderFile) {
                if (file.isFile()) {
                    // 是文件，则暂存该文件到结果列表中
                    fileName = file.getName();

                    // The match is a case-sensitive end-of-name test with no dot required, and a
                    // file is added once for each suffix it ends with.
                    for (int i = 0; i < (searchSuffix.length); i++) {
                        if (fileName.endsWith(searchSuffix[i])) {
                            filePath = file.getAbsolutePath();

                            // 取该文件的类型
                            fileType = getFileTypeBySuffix(searchSuffix[i]);
                            // 创建地理文件信息动态数组对象
                            GeoFileInfo fileInfo = new GeoFileInfo(file.getName(), fileType, filePath);
                            // 将创建的地理文件对象添加到列表末尾中
                            resultList.add(fileInfo);
                        }
                    }
                } else {
                    // 将当前子目录添加到队列的尾部
                    arrayDeque.offer(file);
                }
            }
        }
    }

    /**
     * 根据所传递的后缀名取文件类型
     *
     * @param suffix 文件后缀
     * @return 文件的类型
     */
    private int getFileTypeBySuffix(String suffix) {
        // Each of the three known suffixes maps to its GeoFileType code, any other non-empty text
        // to GEO_FILE_NULL, and null or empty input stays at -1.
        int fileType = -1;

        // 判断suffix是否有效
        if ((null != suffix) && (!(suffix.isEmpty()))) {
            if (true == suffix.endsWith(GeoFileType.GEO_SUFFIX_KML)) {
                fileType = GeoFileType.GEO_FILE_KML;
            } else if (true == suffix.endsWith(GeoFileType.GEO_SUFFIX_KMZ)) {
                fileType = GeoFileType.GEO_FILE_KMZ;
            } else if (true == suffix.endsWith(GeoFileType.GEO_SUFFIX_SHP)) {
                fileType = GeoFileType.GEO_FILE_SHP;
            } else {
                fileType = GeoFileType.GEO_FILE_NULL;
            }
        }

        return fileType;
    }

}
