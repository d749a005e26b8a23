/*
 * Callbacks for upload progress as a percentage and for the final result code.
 */
package com.obbelio.AzureUploader;

public interface IAzureUploaderListener {
  void completion(String resultCode, String message);
  void progress(double percent);
}
