/*
 * Classifies a media file by its extension, reads its EXIF date and GPS data, and builds an XML
 * metadata snippet in mXmlStr. The constructor does the classification and calls one of two parse
 * methods, which fill the snippet through CreateXMLData and makeLocate. registTransferFile then
 * passes mXmlStr and mFilePath to the native "stccore" library. A file with an unrecognized
 * extension or unreadable EXIF keeps an empty snippet, and registration still goes ahead with it.
 */
package jp.co.zensavia.stc.sdk;

import android.media.ExifInterface;

import java.io.IOException;
import java.util.Locale;

public class FileTransfer {
    public static final int FILE_TYPE_UNKNOWN = 0;
    public static final int FILE_TYPE_IMAGE = 1;
    public static final int FILE_TYPE_VIDEO = 2;

    static {
        // The native method tranferFileRegist resolves against this library, so it is loaded once
        // when the class initializes, before any instance exists.
        System.loadLibrary("stccore");
    }

    public FileTransfer(String filePath, String comment) {
        // Index 3 of splitPath is the extension with its leading dot: "/sdcard/a.JPG" gives
        // ".JPG", then "JPG", which matches "jpg" case-insensitively. A name without a dot gives
        // "" and falls through to FILE_TYPE_UNKNOWN.
        String strExt = splitPath(filePath)[3].replace(".", "");
        if (strExt.equalsIgnoreCase("jpg")) {
            mFileType = FILE_TYPE_IMAGE;
        } else if (strExt.equalsIgnoreCase("bmp")) {
            mFileType = FILE_TYPE_IMAGE;
        } else if (strExt.equalsIgnoreCase("png")) {
            mFileType = FILE_TYPE_IMAGE;
        } else if (strExt.equalsIgnoreCase("mp4")) {
            mFileType = FILE_TYPE_VIDEO;
        } else if (strExt.equalsIgnoreCase("3gp")) {
            mFileType = FILE_TYPE_VIDEO;
        } else {
            mFileType = FILE_TYPE_UNKNOWN;
        }

        // Unknown types skip parsing, so mXmlStr stays "". The boolean results of the parse
        // methods are discarded here.
        if (mFileType == FILE_TYPE_IMAGE) {
            parseImageFile(filePath, comment);
        } else if (mFileType == FILE_TYPE_VIDEO) {
            parseImageVideo(filePath, comment);
        }
        // Stored after parsing, because the parse methods take the path as an argument and do not
        // read this field.
        mFilePath = filePath;
    }

    /**
     * Replaces mXmlStr rather than appending to it, writing six newline-terminated elements in a
     * fixed order. Text values go through escapeXml, but location is inserted raw because
     * makeLocate already produced markup. A null argument prints as the literal text "null" via
     * String.format, so a missing EXIF date yields <DateOfEvent>null</DateOfEvent>.
     */
    public void CreateXMLData(String file_name, String dateTime,
            String comment, String OriginalFileName, int RecordingTime, String location)
    {
        String sSMETitleBgn = "<Title>";
        String sSMETitleEnd = "</Title>";
        String sSMERecordingTimeBgn = "<RecordingTime>";
        String sSMERecordingTimeEnd = "</RecordingTime>";
        String sSMEDateOfEventBgn = "<DateOfEvent>";
        String sSMEDateOfEventEnd = "</DateOfEvent>";
        String sSMELocationBgn = "<Location>";
        String sSMELocationEnd = "</Location>";
        String sSMECommentBgn = "<Comment>";
        String sSMECommentEnd = "</Comment>";
        String sSMETheOriginalFileNameBgn = "<TheOriginalFileName>";
        String sSMETheOriginalFileNameEnd = "</TheOriginalFileName>";
        String originalEscapeName = escapeXml(OriginalFileName);

        mXmlStr = String.format("%s%s%s\n", sSMETitleBgn, escapeXml(file_name), sSMETitleEnd);

        mXmlStr += String.format("%s%d%s\n", sSMERecordingTimeBgn, RecordingTime,
                sSMERecordingTimeEnd);

        mXmlStr += String.format("%s%s%s\n", sSMEDateOfEventBgn, escapeXml(dateTime), sSMEDateOfEventEnd);
        mXmlStr += String.format("%s%s%s\n", sSMELocationBgn, location, sSMELocationEnd);

        mXmlStr += String.format("%s%s%s\n", sSMECommentBgn, escapeXml(comment), sSMECommentEnd);
        mXmlStr += String.format("%s%s%s\n", sSMETheOriginalFileNameBgn, originalEscapeName,
                sSMETheOriginalFileNameEnd);
    }

    /**
     * The ampersand is replaced first so the entities added by later steps are not escaped again;
     * for example, a<b&c becomes a&lt;b&amp;c. Null passes through as null.
     */
    private static String escapeXml(String s)
    {
        if (s == null) {
            return null;
        }
        return s.replaceAll("&", "&amp;")
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;")
                .replaceAll("\\\"", "&quot;")
                .replaceAll("\\'", "&apos;");
    }

    /**
     * Returns an empty string unless the EXIF latitude reference tag exists. Otherwise it returns
     * one self-closing marker element, whose altitude, speed and time attributes appear only when
     * their tags are present.
     */
    private String makeLocate(ExifInterface exif)
    {
        StringBuilder res = new StringBuilder();

        if (exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null) {
            float[] lat = new float[2];

            // getLatLong writes decimal degrees into lat[0] and lat[1]. Its boolean result is
            // ignored, so the values stay 0.0 if the conversion fails.
            exif.getLatLong(lat);
            res.append("<marker ");
            res.append(String.format("format=\"%s\" ", "GeoLocation"));
            // Locale.US fixes the decimal point regardless of the device locale, and %f prints six
            // decimals, so 35.5 becomes 35.500000.
            res.append(String.format(Locale.US, "lat=\"%f\" ", lat[0]));
            res.append(
                    String.format("sn=\"%s\" ", escapeXml(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))));
            res.append(String.format(Locale.US, "lon=\"%f\" ", lat[1]));
            res.append(
                    String.format("ew=\"%s\" ", escapeXml(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))));

            if (exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null) {
                res.append(String.format("alt=\"%s\" ", escapeXml(exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE))));
            }
            if (exif.getAttribute(ExifInterface.TAG_GPS_SPEED) != null) {
                res.append(String.format("speed=\"%s\" ", escapeXml(exif.getAttribute(ExifInterface.TAG_GPS_SPEED))));
            }
            if (exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null) {
                // The date and time stamps are joined with a space; if only the date tag exists,
                // the time part prints as "null".
                res.append(String.format("time=\"%s %s\" ",
                        escapeXml(exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP)),
                        escapeXml(exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP))));
            }
            res.append("/>");
        }

        return res.toString();
    }

    private boolean parseImageVideo(String filePath, String comment) {
        boolean res = false;
        String[] s_path = splitPath(filePath);
        // The file name plus its extension, without the directory: "/x/clip.mp4" gives "clip.mp4".
        // It serves as both the title and the original file name. RecordingTime stays 0 because no
        // duration is read.
        String file_name = s_path[s_path.length - 2] + s_path[s_path.length - 1];   // ファイル名
        int RecordingTime = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);

            String dateOrg = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);

            CreateXMLData(file_name, dateOrg, comment, file_name, RecordingTime, makeLocate(exif));
        } catch (IOException e) {
        }
        return res;
    }

    /**
     * Follows the same flow as the video case, but returns true once the XML has been built; an
     * IOException leaves mXmlStr unchanged and returns false.
     */
    private boolean parseImageFile(String filePath, String comment) {
        boolean res = false;
        String[] s_path = splitPath(filePath);
        String file_name = s_path[s_path.length - 2] + s_path[s_path.length - 1];   // ファイル名
        try {
            ExifInterface exif = new ExifInterface(filePath);

            String dateOrg = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);

            CreateXMLData(file_name, dateOrg, comment, file_name, 0, makeLocate(exif));
            res = true;
        } catch (IOException e) {
        }
        return res;
    }

    public String getXmlString() {
        return mXmlStr;
    }

    /**
     * Splits a path into {drive, directory, base name, extension}, each part keeping its
     * separator. The drive ends at the first colon, the directory at the last slash or backslash,
     * and the extension starts at the last dot of what remains. "C:/d.v2/a.b.jpg" gives "C:",
     * "/d.v2/", "a.b", ".jpg", and any missing part is "".
     */
    public static String[] splitPath(String fname) {
        String drive = "", path = "", name = fname, ext = "";

        // get drive
        int drive_pos = name.indexOf(':');
        if ( drive_pos != -1 ) {
            drive = name.substring(0, drive_pos + 1);
            name = name.substring(drive_pos + 1);
        }

        // get path
        int path_pos = Math.max(name.lastIndexOf('\\'), name.lastIndexOf('/'));
        if ( path_pos != -1 ) {
            path = name.substring(0, path_pos + 1);
            name = name.substring(path_pos + 1);
        }

        // get extension
        int ext_pos = name.lastIndexOf('.');
        if ( ext_pos != -1 ) {
            ext = name.substring(ext_pos);
            name = name.substring(0, ext_pos);
        }

        return new String[] {drive, path, name, ext};
    }

    /**
     * Calls the native registration until it succeeds. A result of 0 sets mRegist, after which
     * this method returns -1 without calling native code. Any non-zero result leaves the flag
     * clear so the call can be retried.
     */
    public int registTransferFile() {
        int nRsult = -1;
        if (! mRegist) {
            nRsult = tranferFileRegist(mFilePath, mXmlStr);
            if (nRsult == 0) {
                mRegist = true;
            }
        }
        return nRsult;
    }

    public native int  tranferFileRegist(String filepath, String xmldata);

    private int mFileType = FILE_TYPE_UNKNOWN;
    private String mFilePath = "";
    private String mXmlStr = "";
    private boolean mRegist = false;
}
