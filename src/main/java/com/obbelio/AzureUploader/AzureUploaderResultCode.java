/*
 * String codes passed to IAzureUploaderListener.completion to report how an upload ended.
 */
package com.obbelio.AzureUploader;

public class AzureUploaderResultCode {
    public static final String USER_CANCEL = "USER_CANCEL";
    public static final String ERROR = "ERROR";
    public static final String FAILED = "FAILED";
    public static final String SUCCESS = "SUCCESS";
}
