/*
 * Provides one shared entry point that validates requests and starts background work for
 * geographic files: scanning a folder tree for KML, KMZ and Shape files, or importing one such
 * file. Every scan or import runs on its own thread, and results reach the app only through the
 * GeoListener callbacks, never through these return values. A true return means only that the
 * request passed validation and its worker was started. initialize must supply the listener first,
 * because the import paths refuse to start without one, and both scanners and parsers keep the
 * listener they were given.
 */
package com.nortetor.gcssdk.geo;

import android.util.Log;

import com.nortetor.gcssdk.geo.struct.GeoFileScaner;
import com.nortetor.gcssdk.geo.struct.GeoFileType;
import com.nortetor.gcssdk.geo.struct.GeoKMLParser;
import com.nortetor.gcssdk.geo.struct.GeoListener;
import com.nortetor.gcssdk.geo.struct.GeoParserBase;
import com.nortetor.gcssdk.geo.struct.GeoSHPParser;

import java.io.File;

public class GeoUtils {

    private static final String Tag = "GeoUtils";

    /**
     * Created eagerly and returned by GetInstance, so every caller shares the same listener,
     * parser and scanner fields below.
     */
    private static GeoUtils sInstance = new GeoUtils();

    /**
     * Set by initialize and cleared by cleanup; each scanner or parser receives the value current
     * at its creation and keeps it, so later changes affect only work started afterwards.
     */
    private GeoListener mListener = null;        // 地理信息监听器对象

    /**
     * Holds only the most recently created parser; each import replaces it, while earlier imports
     * keep running on their own threads.
     */
    private GeoParserBase mParser = null;        // 地理信息文件解析器对象
    private GeoFileScaner mScaner = null; // 地理信息文件扫描器对象

    private GeoUtils() {
    }

    /**
     * 获取地理文件工具类对象
     *
     * @return GeoUtils类对象
     */
    public static GeoUtils GetInstance() {
        return sInstance;
    }

    /**
     * Must be called before any import, because importShapeFile and importKMLFile refuse to start
     * while the listener is null.
     */
    public boolean initialize(GeoListener listener) {
        // A null listener returns false and leaves any earlier listener in place.
        boolean result = false;

        // 判断地理文件监听器对象是否有效
        if (null == listener) {
            Log.e(Tag, "initialize()'s input parameter is null.");
            result = false;
        } else {
            mListener = listener;
            result = true;
        }

        return result;
    }

    /**
     * GeoUtils类清理函数
     */
    public void cleanup() {
        // After this, importShapeFile and importKMLFile return false until initialize is called
        // again; scans and imports already started still report to the listener they were given.
        mListener = null;
    }

    /**
     * 扫描指定根目录下的地理信息文件
     *
     * @param path 指定的根目录
     * @param type 指定的地理文件类型: 0 表示kml或kmz, 2 表示shp, 3表示 kml/kmz/shp;
     * @return 成功启动扫描返回true, 否则返回false
     */
    public boolean scanGeoFiles(String path, int type) {
        // Only type codes 0, 2 and 3 pass; the KMZ code 1 is rejected here, although the KML scan
        // also finds kmz files. Each accepted call creates and starts a new scanner and replaces
        // the stored reference, so the found list arrives later through onFileScanFinished on the
        // scanner thread.
        boolean result = false;

        // 判断目录路径和地理文件类型是否有效
        if ((null == path) || (path.isEmpty()) || ((GeoFileType.GEO_FILE_SHP != type) && (GeoFileType.GEO_FILE_KML != type) && (GeoFileType.GEO_FILE_BOTH != type))) {
            result = false;
        } else {//文件路径和文件类型有效
            // 创建多线程中地理文件扫描器对象
            mScaner = new GeoFileScaner(path, type, mListener);
            // 启用地理文件扫描多线程
            mScaner.start();
            result = true;
        }

        return result;
    }

    /**
     * 异步中止扫描地理信息文件
     */
    public void abortScanGeoFiles() {
        // 判断文件扫描器对象是否已生成或是否已启动
        if ((null != mScaner) && (mScaner.isAlive()) && (!(mScaner.isInterrupted()))) {
            // 中止正在执行的多线程
            mScaner.interrupt();
            // 清空文件扫描器对象
            mScaner = null;
        }
    }

    /**
     * 导入一个Shape或KML文件
     *
     * @param filePath Shape或KML文件所在的文件路径
     * @return 执行成功返回true, 执行失败返回false
     */
    public boolean importGeoFile(String filePath) {
        // Splits the full path into name, folder and suffix, maps the suffix to a type, then
        // delegates to the three-argument overload. For example, "/sdcard/maps/area.KMZ" gives
        // {"area", "/sdcard/maps", "KMZ"}; the case-insensitive suffix check yields GEO_FILE_KMZ
        // (1), so the KML/KMZ parser starts with name "area" in folder "/sdcard/maps".
        boolean result = false;

        // 判断文件路径是否有效
        if ((null != filePath) && (!(filePath.isEmpty()))) {
            // 取得文件路径信息
            String fileDetail[] = parseFilePath(filePath);
            // parseFilePath returns null when the file does not exist, or when the path has no dot
            // or no separator before the dot.
            if (null != fileDetail) {
                // 检查文件后缀是否有效
                int type = checkFileSuffix(fileDetail[2]);
                // 判断文件后缀是否有效
                if (-1 != type) {
                    // 判断文件名称是否有效
                    if ((null != fileDetail[0]) && (!(fileDetail[0].isEmpty()))) {
                        // 判断文件路径是否有效
                        if ((null != fileDetail[1]) && (!(fileDetail[1].isEmpty()))) {
                            // Both parts must be non-empty. With "/" as separator, "/area.kml"
                            // splits into name "area" and folder "", so it is rejected and false
                            // is returned without a log.
                            result = importGeoFile(type, fileDetail[0], fileDetail[1]);
                        }
                    }
                }
            }
        } else {
            Log.e(Tag, "importGeoFile()'s input parameter is error.");
            result = false;
        }

        return result;
    }

    /**
     * 导入一个Shape或KML文件
     *
     * @param type     所要导入的文件类型
     * @param fileName 所要导入的文件名称
     * @param filePath 所要导入的文件路径
     * @return 如果成功开始导入返回true, 否则返回false
     */
    public boolean importGeoFile(int type, String fileName, String filePath) {
        boolean result = false;

        // 判断文件名称和文件路径是否有效
        if ((null != fileName) && (!(fileName.isEmpty())) && (null != filePath) && (!(filePath.isEmpty()))) {
            // 根据地理文件的类型执行不同的导入操作
            switch (type) {
                // KML and KMZ share one parser; the type tells it whether to unzip before parsing.
                case GeoFileType.GEO_FILE_KML:
                case GeoFileType.GEO_FILE_KMZ:
                    result = importKMLFile(fileName, filePath, type);
                    break;
                case GeoFileType.GEO_FILE_SHP:
                    result = importShapeFile(fileName, filePath);
                    break;
                default:
                    Log.e(Tag, "Import the type of file is error.");
                    break;
            }
        } else {
            Log.e(Tag, "importGeoFile()'s input parameters are error.");
            result = false;
        }

        return result;
    }

    /**
     * 导入一个Shape文件
     *
     * @param fileName Shape文件名称(不包括路径)
     * @param filePath Shape文件所在路径
     * @return 执行导入处理成功返回true, 否则false
     */
    private boolean importShapeFile(String fileName, String filePath) {
        // true means the parser was built and startImport was called; success or failure of the
        // import itself is reported later through onFileImported.
        boolean result = false;

        // 判断地理文件监听器对象是否有效
        if (null == mListener) {
            Log.e(Tag, "The Geo listener object is null.");
            result = false;
        } else if ((null == fileName) || (fileName.isEmpty()) || (null == filePath) || (filePath.isEmpty())) {//判断文件名称和文件路径有效性
            Log.e(Tag, "importShapeFile()'s input parameters are error.");
            result = false;
        } else {
            // Any exception from building or starting the parser is turned into a false return.
            try {
                // 创建Shape文件解析对象
                mParser = new GeoSHPParser(fileName, filePath, GeoFileType.GEO_FILE_SHP, mListener);
                // 调用Shape文件解析对象中的导入函数
                mParser.startImport();
                result = true;
            } catch (Exception e) {
                result = false;
            }
        }

        return result;
    }

    /**
     * 导入一个KML文件或KMZ文件
     *
     * @param fileName Kml/kmz文件名称(不包括路径)
     * @param filePath Kml/kmz文件所在路径
     * @param type     文件类型: 0:kml, 1: kmz
     * @return 执行导入处理成功返回true, 否则false
     */
    private boolean importKMLFile(String fileName, String filePath, int type) {
        // The GeoKMLParser constructor throws NullPointerException for an empty name or path or a
        // null listener; the catch below turns that into false.
        boolean result = false;

        // 判断地理文件监听器对象是否为空
        if (null == mListener) {
            Log.e(Tag, "The Geo listener object is null.");
            result = false;
        } else if ((null == fileName) || (fileName.isEmpty()) ||//判断输入的数据的有效性
                (null == filePath) || (filePath.isEmpty()) ||
                ((GeoFileType.GEO_FILE_KML != type) && (GeoFileType.GEO_FILE_KMZ != type))) {
            Log.e(Tag, "importKMLFile()'s input parameters are error.");
            result = false;
        } else {//数据有效后创建KML文件解析对象进行解析
            try {
                // 创建KML文件解析对象
                mParser = new GeoKMLParser(fileName, filePath, type, mListener);
                // 调用KML文件解析对象中的导入函数
                mParser.startImport();
                result = true;
            } catch (Exception e) {
                result = false;
            }
        }

        return result;
    }

    /**
     * 解析文件路径, 取得文件路径中的文件名称,文件路径,文件后缀
     *
     * @param filePath 文件路径
     * @return 长度为3的字符串数组, 顺序依次存放: 文件名称, 文件路径, 文件后缀
     */
    private String[] parseFilePath(String filePath) {
        // Splits on the last dot in the whole path, then on the last separator before it. For
        // example, "/sdcard/maps/area.kml" gives suffix "kml" and rest "/sdcard/maps/area", which
        // splits into name "area" and folder "/sdcard/maps". The result is null for a missing
        // file, or when either split point is absent.
        String fileDetail[] = null;

        // 判断文件路径是否有效
        if ((null != filePath) && (!(filePath.isEmpty()))) {
            // 创建File对象
            File filePathInfo = new File(filePath);
            if (false == filePathInfo.exists()) {
                fileDetail = null;
            } else {
                fileDetail = new String[3];
                int index = -1;
                String detail = null;

                index = filePath.lastIndexOf('.');
                if (-1 == index) {
                    fileDetail = null;
                } else {
                    fileDetail[2] = filePath.substring(index + 1);
                    detail = filePath.substring(0, index);

                    // 取文件路径的分割符位置
                    index = detail.lastIndexOf(File.separator);
                    if (-1 == index) {
                        fileDetail = null;
                    } else {
                        fileDetail[0] = detail.substring(index + 1);
                        fileDetail[1] = detail.substring(0, index);
                    }
                }
            }
        }

        return fileDetail;
    }

    /**
     * 检查文件后缀类型
     *
     * @param suffix 文件后缀
     * @return 文件的类型
     */
    private int checkFileSuffix(String suffix) {
        // Matching ignores case, so "SHP" and "shp" both give GEO_FILE_SHP. An unknown suffix
        // gives GEO_FILE_NULL, which equals -1, the same value as empty input, so importGeoFile
        // rejects both.
        int result = -1;

        if ((null != suffix) && (!(suffix.isEmpty()))) {
            if (0 == suffix.compareToIgnoreCase(GeoFileType.GEO_SUFFIX_KML)) {
                result = GeoFileType.GEO_FILE_KML;
            } else if (0 == suffix.compareToIgnoreCase(GeoFileType.GEO_SUFFIX_KMZ)) {
                result = GeoFileType.GEO_FILE_KMZ;
            } else if (0 == suffix.compareToIgnoreCase(GeoFileType.GEO_SUFFIX_SHP)) {
                result = GeoFileType.GEO_FILE_SHP;
            } else {
                result = GeoFileType.GEO_FILE_NULL;
            }
        }

        return result;
    }

}
