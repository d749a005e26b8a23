/*
 * String result codes that workers report through their listeners and that TransferModule passes
 * on as promise rejection codes. TransferModule also checks one transcoder code,
 * "SUCCESS_NOT_NEEDED", that is not defined here.
 */
package com.obbelio;

public class TransferResultCode {
    public static final String SUCCESS = "SUCCESS";
    public static final String USER_CANCEL = "USER_CANCEL";
    public static final String GET_FILE_URL_ERROR = "GET_FILE_URL_ERROR";
    public static final String CREATE_TEMP_FILE_ERROR = "CREATE_TEMP_FILE_ERROR";
    public static final String THUMBNAIL_BUILD_ERROR = "THUMBNAIL_BUILD_ERROR";
    public static final String TRANSCODE_ERROR = "TRANSCODE_ERROR";
    public static final String UPLOAD_VIDEO_ERROR = "UPLOAD_VIDEO_ERROR";
    public static final String UPLOAD_THUMBNAIL_ERROR = "UPLOAD_THUMBNAIL_ERROR";
}
