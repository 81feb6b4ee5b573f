/*
 * Imports a polygon shapefile and reports its areas to the listener. excute runs the steps in
 * order. parsePrjFile picks the datum from the .prj text and stores it in the datumType field.
 * checkSHPFileCompleteness requires the .shp, .shx and .dbf files beside it. The library ShapeFile
 * is then built and read into mShapeFile, and getAllGraphy turns each polygon record into a
 * GeoGraphyInfo named from its DBF row. Each failure branch in excute reports a count of -1 and a
 * null list.
 */
package com.nortetor.gcssdk.geo.struct;

import diewald_shapeFile.files.dbf.DBF_File;
import diewald_shapeFile.files.shp.shapeTypes.ShpPolygon;
import diewald_shapeFile.files.shp.shapeTypes.ShpShape;
import diewald_shapeFile.shapeFile.ShapeFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * SHP文件解析器
 *
 */
public class GeoSHPParser extends GeoParserBase
{
    private static final String Tag = "GeoSHPParser";

    private static final String GEOGCS_KEY_WGS_1984 = "GCS_WGS_1984";
    private static final String GEOGCS_KEY_CGCS_2000 = "GCS_CGCS_2000";

    /**
     * Codes stored in datumType; parsePrjFile also stores -1 when neither key is found.
     */
    private static final int DATUM_TYPE_2000 = 0;
    private static final int DATUM_TYPE_WGS84 = 1;
    private ShapeFile mShapeFile = null;

    /**
     * Defaults to CGCS 2000, so a shapefile without a usable .prj is treated as that datum.
     */
    private int datumType = DATUM_TYPE_2000;
    /**
     * Both name and path must be non-empty, and empty strings raise NullPointerException just as
     * nulls do. name is the base name without extension, since the extensions are appended to path
     * + separator + name.
     */
    public GeoSHPParser(String name, String path, int type, GeoListener listener)
    {
        if (name == null || name.isEmpty()
        || path == null || path.isEmpty()
        || listener == null)
            throw new NullPointerException("GeoSHPParser()'s input parameters are error.");

        fileName = name;
        filePath = path;
        fileType = type;
        geoistener = listener;
    }

    @Override
    protected void excute()
    {
        // The local copy shadows the field; parsePrjFile has already written the same value into
        // the field, which parsePolygon reads.
        int datumType = parsePrjFile();
        if (-1 == datumType)
        {
            geoistener.onFileImported(GeoErrCode.GEO_CODE_CS_NOT_SUPPORT, -1, null); // 此处未做大地坐标转换，所以返回错误。
            return;
        }

        if (!checkSHPFileCompleteness())
        {
            geoistener.onFileImported(GeoErrCode.GEO_CODE_FILE_INCOMPLETE, -1, null);
            return;
        }

        try
        {
            // Construction and READ share one try, so any exception from the library while opening
            // or parsing becomes GEO_CODE_FAILURE.
            mShapeFile = new ShapeFile(filePath, fileName);
            READ();
        }
        catch (Exception e) {
            geoistener.onFileImported(GeoErrCode.GEO_CODE_FAILURE, -1, null);
            return;
        }

        ArrayList<GeoGraphyInfo> geoGraphyInfos = getAllGraphy();
        // Only polygon files give areas; any other shape type is an error, not an empty success.
        if (geoGraphyInfos == null)
        {
            geoistener.onFileImported(GeoErrCode.GEO_CODE_FAILURE, -1, null);
            return;
        }
        // The count reported is the header shape count, which can exceed the list size if
        // parsePolygon returned null for a record.
        geoistener.onFileImported(GeoErrCode.GEO_CODE_SUCCESS, getShapeCount(), geoGraphyInfos);
    }

    private boolean checkSHPFileCompleteness()
    {
        boolean result = false;

        // The .shx is looked for only after the .shp is found, and the .dbf only after both; any
        // missing file leaves result false. Example: path /a and name b check /a/b.shp, then
        // /a/b.shx, then /a/b.dbf.
        String filePathName = filePath + File.separator + fileName + ".shp";
        File shp = new File(filePathName);
        if (shp.exists())
        {
            filePathName = filePath + File.separator + fileName +  ".shx";
            File shx = new File(filePathName);
            if (shx.exists())
            {
                filePathName = filePath + File.separator + fileName +  ".dbf";
                File dbf = new File(filePathName);
                if (dbf.exists())
                {
                    result = true;
                }
            }
        }

        return result;
    }

    private int getShapeCount()
    {
        // Returns -1 before a ShapeFile exists, the same count used for failures.
        return (mShapeFile == null) ? -1 : mShapeFile.getSHP_shapeCount();
    }

    private ShpShape.Type getShapeType()
    {
        // NullShape when nothing is loaded makes the Polygon check in getAllGraphy fail.
        return (mShapeFile == null) ? ShpShape.Type.NullShape : mShapeFile.getSHP_shapeType();
    }

    private ArrayList<ShpShape> getAllShape()
    {
        return (mShapeFile == null) ? null : mShapeFile.getSHP_shape();
    }

    private ShapeFile READ() throws Exception
    {
        return (mShapeFile == null) ? null : mShapeFile.READ();
    }

    private ArrayList<GeoGraphyInfo> getAllGraphy()
    {
        if (mShapeFile == null)
            return null;

        // 仅支持多边形类型的输入文件
        if (ShpShape.Type.Polygon != getShapeType())
            return null;

        // The loop indexes shapes and DBF rows by the same position, so record i of the .shp pairs
        // with row i of the .dbf.
        int polygonCount = getShapeCount();
        ArrayList<GeoGraphyInfo> mAllAreaInfo = new ArrayList<GeoGraphyInfo>(polygonCount);

        // Without a DBF, dbfContents stays null and every polygon gets an empty name.
        DBF_File dbfFile = mShapeFile.getFile_DBF();
        String[][] dbfContents = null;
        if (dbfFile != null)
            dbfContents = dbfFile.getContent();

        ArrayList<ShpShape> shapes = getAllShape();
        for (int i = 0; i < polygonCount; i++)
        {
            // 获取多边形名称
            String name = getPolygonName(dbfContents, i);

            // 读取多边形数据
            ShpShape polygon = shapes.get(i);

            // 分析多边形返回数据
            GeoGraphyInfo geoGraphyInfo = parsePolygon(polygon);
            if (geoGraphyInfo != null)
            {
                // Ids are 1-based record positions, not list positions: if the record at index 1
                // were skipped, the next area would still get id 3.
                geoGraphyInfo.setId(i+1);
                geoGraphyInfo.setName(name);
                mAllAreaInfo.add(geoGraphyInfo);
            }
        }

        return mAllAreaInfo;
    }

    private String getPolygonName(String[][] dbfContents, int recordIndex)
    {
        // 获取多边形名称
        String name = "";
        if (dbfContents != null)
        {
            // Column 1 of the row is taken as the name.
            name = dbfContents[recordIndex][1];
            if (name != null && !name.isEmpty())
            {
                try
                {
                    // 将按ISO8859_1读入的字段按GBK重新解码
                    String unicodeName = new String(name.getBytes("ISO8859_1"), "GBK");
                    // Each Latin-1 char maps back to exactly one raw byte, so a two-byte GBK name
                    // read as two chars becomes one character; trim then drops the DBF padding
                    // spaces.
                    name = unicodeName.trim();
                } catch (UnsupportedEncodingException e) {
                    // An unsupported charset gives an empty name rather than the raw text.
                    name = "";
                }
            }
            else
                name = "";
        }

        return  name;
    }

    private GeoGraphyInfo parsePolygon(ShpShape polygonShape)
    {
        GeoGraphyInfo graphyInfo = null;
        if (polygonShape == null)
            return graphyInfo;

        // The cast relies on getAllGraphy having accepted only Polygon shape files.
        ShpPolygon polygon = (ShpPolygon) polygonShape;
        int polygonSize = polygon.getNumberOfPoints();
        double[][] polygonMember = polygon.getPoints();

        graphyInfo = new GeoGraphyInfo();
        graphyInfo.initialize(polygonSize);

        for (int i = 0; i < polygonSize; i++)
        {
            // Each point row is x then y, taken as longitude then latitude with no datum
            // conversion.
            double longitude = polygonMember[i][0];
            double latitude = polygonMember[i][1];

            if (datumType == DATUM_TYPE_2000)
            {

            }

            GeoCoordinates coordinate = new GeoCoordinates(longitude, latitude);
            graphyInfo.add(coordinate);
        }
        graphyInfo.isStartAndEndCoordinateRepeated();

        return graphyInfo;
    }

    public int parsePrjFile()
    {
        String filePathName = filePath + File.separator + fileName + ".prj";
        File prjFile = new File(filePathName);
        // A missing .prj returns the current field value unchanged, which is DATUM_TYPE_2000 on
        // first use.
        if (!prjFile.exists() || !prjFile.isFile())
            return datumType;

        String content = readPrjContent(prjFile);
        if (content == null || content.isEmpty())
            return datumType;

        // readPrjContent prefixes every line with a newline; removing them also rejoins a key
        // split across lines.
        content = content.replace("\n", "");
        // CGCS 2000 is tested first, so text containing both keys counts as CGCS 2000. Text with
        // neither key gives -1, which excute rejects.
        if (-1 != content.indexOf(GEOGCS_KEY_CGCS_2000))
            datumType = DATUM_TYPE_2000;
        else if (-1 != content.indexOf(GEOGCS_KEY_WGS_1984))
            datumType = DATUM_TYPE_WGS84;
        else
            datumType = -1;

        return datumType;
    }

    private String readPrjContent(File prjFile)
    {
        StringBuilder result = new StringBuilder();
        // Try-with-resources closes the reader on every path. Any read error returns null, which
        // parsePrjFile treats like an empty file.
        try (BufferedReader br = new BufferedReader(new FileReader(prjFile)))
        {
            String s = null;
            while((s = br.readLine())!=null)
            {
                result.append("\n"+s);
            }
        }
        catch    (Exception e) {
            return null;
        }

        return new String(result.toString());
    }

}
