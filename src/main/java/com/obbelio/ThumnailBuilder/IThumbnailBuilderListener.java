/*
 * Receives a thumbnail build's result code, message and PNG path on success.
 */
package com.obbelio.ThumnailBuilder;

public interface IThumbnailBuilderListener {
  void completion(String resultCode, String message, String thumbnailPath);
}
