/*
 * String codes passed to IThumbnailBuilderListener.completion to report how a build ended.
 */
package com.obbelio.ThumnailBuilder;

public class ThumbnailBuilderResultCode {
  public static final String USER_CANCEL = "USER_CANCEL";
  public static final String FAILED = "FAILED";
  public static final String SUCCESS = "SUCCESS";
}
