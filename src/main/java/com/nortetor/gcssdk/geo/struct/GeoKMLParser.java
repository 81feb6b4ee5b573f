/*
 * Imports a KML file, or a KMZ archive after unzipping it into a folder next to it, on the base
 * class's worker thread. It reads the XML with dom4j, walks Document and Folder elements
 * recursively, and turns each Placemark polygon's outer ring into a GeoGraphyInfo. Every path ends
 * in one onFileImported call, carrying a GeoErrCode value. For KMZ, filePath is replaced by the
 * unzip folder, and the later KML lookup depends on that replacement.
 */
package com.nortetor.gcssdk.geo.struct;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class GeoKMLParser extends GeoParserBase {

    private static final String Tag = "GeoKMLParser";

    /**
     * Size in bytes of the copy buffer and output buffer used while unzipping.
     */
    private static final int BUFFER = 2048;

    private static final String DOCUMENT_TITLE = "Document";
    private static final String FOLDER_TITLE = "Folder";
    private static final String PLACEMARK_TITLE = "Placemark";
    private static final String MULTIGEOMETRY_TITLE = "MultiGeometry";
    private static final String POLYGON_TITLE = "Polygon";
    private static final String OUTERBOUNDARYIS_TITLE = "outerBoundaryIs";
    private static final String LINEARRING_TITLE = "LinearRing";
    private static final String COORDINATES_TITLE = "coordinates";

    /**
     * Created per parser instance, so each import thread has its own reader.
     */
    private SAXReader reader = createReader();

    public GeoKMLParser(String fileName, String filePath, int type, GeoListener listener) {
        // Thrown as NullPointerException, so GeoUtils's catch turns bad input into a false return.
        if ((null == fileName) || (true == fileName.isEmpty()) || (null == filePath) || (true == filePath.isEmpty()) || (null == listener)) {
            throw new NullPointerException("GeoKMLParser()'s input parameters are error.");
        }

        this.fileName = fileName;
        this.filePath = filePath;
        this.fileType = type;
        this.geoistener = listener;
    }

    /**
     * 创建不解析外部实体的XML读取对象
     *
     * @return XML读取对象
     */
    private static SAXReader createReader() {
        // The resolver answers every external entity or DTD lookup with empty text, so reading a
        // file never loads other files or network resources.
        SAXReader saxReader = new SAXReader();
        saxReader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return saxReader;
    }

    @Override
    protected void excute() {
        // unzipKMZFile has already reported any failure to the listener, so excute just stops
        // here.
        if ((GeoFileType.GEO_FILE_KMZ == fileType) && (!(unzipKMZFile()))) {
            return;
        }

        parseKMLFile();
    }

    private void parseKMLFile() {
        // 查找目录下最外层的kml文件名称
        // A KML file is read by its own name; an unzipped KMZ folder holds the one KML file to read.
        File fileKml = new File(filePath + File.separator + fileName + "." + GeoFileType.GEO_SUFFIX_KML);
        // The named file is used only for plain KML; for KMZ, or a missing named file, exactly one
        // kml file must exist in filePath, which for KMZ is the unzip folder.
        if ((GeoFileType.GEO_FILE_KML != fileType) || (false == fileKml.exists())) {
            fileKml = findKMLFileInFolder(filePath, GeoFileType.GEO_SUFFIX_KML);
        }
        if ((null == fileKml) || (false == fileKml.exists())) {
            geoistener.onFileImported(GeoErrCode.GEO_CODE_FILE_NOT_EXIST, -1, null);
            return;
        }

        // parseXML fills this list, and its size is sent as the region count. On a parse error the
        // code is -5, and the list holds only the regions added before the error.
        ArrayList<GeoGraphyInfo> graphyInfos = new ArrayList<GeoGraphyInfo>();

        // 解析KML文件
        int retCode = parseXML(fileKml, graphyInfos);
        // 回调KML解析结果
        geoistener.onFileImported(retCode, graphyInfos.size(), graphyInfos);
    }

    /**
     * 取得KMZ文件的路径
     *
     * @return 返回KMZ文件的路径
     */
    private String getKMZFilePath() {
        // Must use the original folder, so it has to run before unzipKMZFile replaces filePath.
        if ((null == filePath) || (filePath.isEmpty()) ||
                (null == fileName) || (fileName.isEmpty())) {
            return null;
        }

        return filePath + File.separator + fileName + "." + GeoFileType.GEO_SUFFIX_KMZ;
    }

    /**
     * 检查指定文件是否存在
     *
     * @param fileName 文件名称
     * @param filePath 文件路径
     * @param suffix   文件后缀
     * @return 存在返回true, 否则false
     */
    private boolean checkFileExist(String fileName, String filePath, String suffix) {
        // Builds folder + separator + name + "." + suffix, for example "/sdcard/maps" and "area"
        // with "kmz" give "/sdcard/maps/area.kmz".
        boolean result = false;

        // 判断所传递的参数是否有效
        if ((null == fileName) || (fileName.isEmpty()) ||
                (null == filePath) || (filePath.isEmpty()) ||
                (null == suffix) || (suffix.isEmpty())) {
            return false;
        }

        // 生成文件完整路径
        String strPath = filePath + File.separator + fileName + "." + suffix;
        File file = new File(strPath);
        if (false == file.exists()) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * 解压KMZ文件
     *
     * @return 操作是否成功
     */
    private boolean unzipKMZFile() {
        // On success filePath becomes the unzip folder, so parseKMLFile then searches inside it.
        // Each failure sends FILE_NOT_EXIST or KMZ_UNZIP_ERROR to the listener before returning
        // false.
        boolean result = false;


        // 判断KMZ文件是否存在
        if (!checkFileExist(fileName, filePath, GeoFileType.GEO_SUFFIX_KMZ)) {
            // 文件不存在，回调函数
            geoistener.onFileImported(GeoErrCode.GEO_CODE_FILE_NOT_EXIST, -1, null);
        } else { // 文件存在
            // 解压KMZ到目录中
            String unzipPath = unzip();

            // 判断文件是否解压到目录中成功
            if (null == unzipPath) {
                // 解压失败，回调函数
                geoistener.onFileImported(GeoErrCode.GEO_CODE_KMZ_UNZIP_ERROR, -1, null);
            } else {
                // 将解压的文件路径存放到文件对象中
                filePath = unzipPath;

                result = true;
            }
        }

        return result;
    }

    /**
     * 解压KMZ文件到同名文件夹
     *
     * @return 解压后的文件夹路径, 失败返回null
     */
    private String unzip() {

        // For folder "/sdcard/maps" and name "area" this is "/sdcard/maps/area/"; the trailing
        // separator lets entry names be appended directly.
        String outputFolder = filePath + File.separator + fileName + File.separator;

        File folder = new File(outputFolder);
        // An existing folder is reused, and existing files inside it are overwritten; a plain file
        // with that name aborts the unzip.
        if (folder.exists()) {
            if (folder.isFile()) {
                return null;
            }
        } else {
            boolean status = folder.mkdir();
            if (false == status) {
                return null;
            }
        }

        try {
            // This local fileName holds the full archive path and hides the field inside this
            // block.
            String fileName = getKMZFilePath();
            ZipFile zipFile = new ZipFile(fileName);

            Enumeration<? extends ZipEntry> emu = zipFile.entries();
            while (emu.hasMoreElements()) {
                ZipEntry entry = emu.nextElement();
                // 跳过解压到目标文件夹以外的条目
                if (!isInsideFolder(outputFolder, new File(outputFolder + entry.getName()))) {
                    continue;
                }
                // Directory entries only create folders; they have no data to copy.
                if (true == entry.isDirectory()) {
                    new File(outputFolder + entry.getName()).mkdirs();
                    continue;
                }
                BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
                File file = new File(outputFolder + entry.getName());
                // An entry's parent folders may not have been listed before it, so they are
                // created on demand.
                File parent = file.getParentFile();
                if (parent != null && (!parent.exists())) {
                    parent.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER);

                int count;
                byte data[] = new byte[BUFFER];
                // Copies at most BUFFER bytes per read until the entry's stream ends.
                while ((count = bis.read(data, 0, BUFFER)) != -1) {
                    bos.write(data, 0, count);
                }
                bos.flush();
                bos.close();
                bis.close();

            }

            zipFile.close();

        } catch (Exception e) {
            // Any failure, including IOException from the canonical-path check, gives null, which
            // becomes KMZ_UNZIP_ERROR. Entries already written stay on disk.
            return null;
        }

        // 删除字符"/"
        outputFolder = outputFolder.substring(0, outputFolder.length() - 1);

        // The trailing separator is removed, so "/sdcard/maps/area/" becomes "/sdcard/maps/area"
        // before it replaces filePath.
        return outputFolder;

    }

    /**
     * 判断文件是否位于指定文件夹内
     *
     * @param folderPath 文件夹路径
     * @param file       所要判断的文件
     * @return 位于文件夹内返回true, 否则false
     */
    private boolean isInsideFolder(String folderPath, File file) throws IOException {
        // The separator added after the canonical folder path keeps siblings with a shared prefix
        // outside. For example, "/sdcard/maps/area2/x.kml" does not start with
        // "/sdcard/maps/area/". Canonical paths also resolve ".." segments in entry names before
        // the comparison.
        String folderCanonical = new File(folderPath).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderCanonical);
    }

    /**
     * 查找指定路径下指定后缀的kml文件名称
     *
     * @param folderPath 指定路径
     * @param suffixKml  指定后缀
     * @return 目录中唯一满足条件的文件, 否则返回null
     */
    private File findKMLFileInFolder(String folderPath, String suffixKml) {
        // Returns null when the folder is missing or is a file, or when zero or more than one file
        // passes the filter, so the choice of file is never ambiguous.
        File file = null;

        // 判断所传递的参数是否有效
        if ((null == folderPath) || (folderPath.isEmpty())
                || (null == suffixKml) || suffixKml.isEmpty()) {
            return file;
        }

        File folder = new File(folderPath);
        if ((folder.isFile()) || (false == folder.exists())) {
            return file;
        }

        // 定义过滤器
        GeoFileFilter filter = new GeoFileFilter(suffixKml);
        // 取出目录中所有满足条件的kml文件
        File[] files = folder.listFiles(filter);
        if ((null == files) || (0 == files.length) || (1 < files.length)) {
            return file;
        }

        file = files[0];

        return file;
    }

    /**
     * 解析KML文件的内容
     *
     * @param fileKml 所要解析的KML文件对象
     * @param dataset 存放解析后的数据结果
     * @return [0: 解析成功 -1: 解析失败 -5: KML文件无效]
     */
    private int parseXML(File fileKml, ArrayList<GeoGraphyInfo> dataset) {
        // Returns 0 on success, -1 for bad arguments or a document without a root, and -5 when
        // dom4j rejects the XML or a coordinate is not a number.
        int retCode = GeoErrCode.GEO_CODE_FAILURE;

        if ((fileKml == null) || (!(fileKml.exists())) || (!(fileKml.isFile())) || (dataset == null)) {
            return retCode;
        }

        // Any earlier content is dropped, so the list holds only this file's regions.
        dataset.clear();

        try {
            Document docKml = reader.read(fileKml);
            if (docKml != null) {
                Element rootElement = docKml.getRootElement();
                if (rootElement != null) {
                    // Only the root's children are checked; the root element itself is never
                    // treated as a Document, Folder or Placemark.
                    Iterator<?> iter = rootElement.elementIterator();
                    while (iter.hasNext()) {
                        Element element = (Element) iter.next();
                        parseElement(element, dataset);
                    }

                    // Success does not depend on finding any Placemark; a valid file with none
                    // reports 0 with an empty list.
                    retCode = GeoErrCode.GEO_CODE_SUCCESS;
                }
            }
        } catch (DocumentException | NumberFormatException ex) {
            retCode = GeoErrCode.GEO_CODE_KML_INVALIDATED;
        }

        return retCode;
    }

    /**
     * 解析KML文件
     *
     * @param element 所要遍历的元素
     * @param dataset 存放所要解析的结果
     */
    private boolean parseElement(Element element, ArrayList<GeoGraphyInfo> dataset) {
        // Document and Folder recurse into their children, Placemark becomes at most one region,
        // and every other element is ignored. Names match without regard to case, and nesting
        // depth is limited only by the call stack.
        boolean result = false;

        if ((null == element) || (null == dataset)) {
            return result;
        }

        String elementName = element.getName();

        if (DOCUMENT_TITLE.equalsIgnoreCase(elementName)) {
            Iterator<?> iter = element.elementIterator();
            while (iter.hasNext()) {
                Element temp = (Element) iter.next();
                parseElement(temp, dataset);
            }
        } else if (FOLDER_TITLE.equalsIgnoreCase(elementName)) {
            Iterator<?> iter = element.elementIterator();
            while (iter.hasNext()) {
                Element temp = (Element) iter.next();
                parseElement(temp, dataset);
            }
        } else if (PLACEMARK_TITLE.equalsIgnoreCase(elementName)) {

            // The optional name element supplies the region name.
            Element elementName0 = element.element("name");

            String regionName = null;
            if (elementName0 != null) {
                regionName = elementName0.getData().toString();
            }

            Element elementPolygon = null;
            // Inside a MultiGeometry only the first Polygon is read; further polygons in the same
            // Placemark are not imported.
            Element multigeometryElement = element.element(MULTIGEOMETRY_TITLE);
            if (multigeometryElement != null) {
                elementPolygon = multigeometryElement.element(POLYGON_TITLE);
            } else {
                elementPolygon = element.element(POLYGON_TITLE);
            }

            // A Placemark without the full Polygon, outerBoundaryIs, LinearRing and coordinates
            // chain is skipped without any error; callers ignore the false result.
            if (elementPolygon == null) {
                return result;
            }

            Element elementBounders = elementPolygon.element(OUTERBOUNDARYIS_TITLE);
            if (elementBounders == null) {
                return result;
            }

            Element elementLinerString = elementBounders.element(LINEARRING_TITLE);
            if (elementLinerString == null) {
                return result;
            }

            Element elementCoords = elementLinerString.element(COORDINATES_TITLE);
            if (elementCoords == null) {
                return result;
            }

            ArrayList<GeoCoordinates> coordinates = new ArrayList<GeoCoordinates>();
            // 解析出数据
            if (!parserCoordinates(elementCoords, coordinates)) {
                return result;
            }

            // 地理信息区域对象信息
            GeoGraphyInfo graphyInfo = new GeoGraphyInfo();
            // The id is one more than the count of regions already added, so ids start at 1 in
            // file order. An unnamed third region gets id 3 and name "3".
            graphyInfo.setId(dataset.size() + 1);
            if ((false == ((regionName == null) || (regionName.isEmpty())))) {
                graphyInfo.setName(regionName);
            } else {
                graphyInfo.setName(String.valueOf(graphyInfo.getId()));
            }

            // The count comes from the parsed list, and no minimum of three points is enforced
            // here.
            graphyInfo.setEndPointCount(coordinates.size());
            graphyInfo.setEndPointArray(coordinates);
            dataset.add(graphyInfo);
        } else {
            return result;
        }

        result = true;
        return result;
    }

    /**
     * 解析KML文件中的坐标元素
     *
     * @param element     存储坐标的元素
     * @param coordinates 存放解析的坐标
     * @return 解析成功返回true, 否则返回false
     */
    private boolean parserCoordinates(Element element, ArrayList<GeoCoordinates> coordinates) {
        // Returns false, and the caller skips the Placemark, for a null element, an element not
        // named coordinates, or a null output list.
        boolean result = false;

        if ((null == element) || (!(COORDINATES_TITLE.equalsIgnoreCase(element.getName()))) || (null == coordinates)) {
            result = false;
        } else {
            // Tuples are split on single spaces after turning newlines and tabs into spaces, so runs
            // of spaces produce empty tokens, which are skipped below.
            String[] tempCoordinate = element.getData().toString().replaceAll("\n", " ").replaceAll("\t", " ").split(" ");

            // Fewer than 4 space-separated tokens counts as failure, so the Placemark yields no
            // region.
            if ((null != tempCoordinate) && !((4 <= tempCoordinate.length))) {
                result = false;
            } else {
                double longitude = 0.0;
                double latitude = 0.0;

                for (int i = 0; i < tempCoordinate.length - 1; i++) {
                    String coordinate = tempCoordinate[i].trim();

                    String[] tempArray = coordinate.split(",");
                    // A token without a comma, such as the empty string left by repeated spaces,
                    // is skipped instead of failing the whole ring.
                    if ((null != tempArray) && !(2 <= tempArray.length)) {
                        continue;
                    }

                    // Altitude, if present as a third value, is ignored; a non-numeric value
                    // throws NumberFormatException, which parseXML reports as an invalid file.
                    longitude = Double.parseDouble(tempArray[0]);
                    // For the tuple "116.3,39.9,50" this gives longitude 116.3 and latitude 39.9.
                    latitude = Double.parseDouble(tempArray[1]);

                    // KML coordinates are marked as WGS84.
                    GeoCoordinates geoCoordinate = new GeoCoordinates(longitude, latitude,true);
                    coordinates.add(geoCoordinate);
                }

                result = true;
            }
        }

        return result;
    }

}
