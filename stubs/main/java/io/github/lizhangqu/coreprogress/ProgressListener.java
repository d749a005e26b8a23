/*
 * Replacement for coreprogress (io.github.lizhangqu, not served by any registry here): told of the bytes of a
 * request body as they are written.
 */
package io.github.lizhangqu.coreprogress;

public abstract class ProgressListener {
  /**
   * @param numBytes bytes written so far
   * @param totalBytes the body's length, or -1 when unknown
   * @param percent numBytes as a share of totalBytes, 0 to 1
   * @param speed bytes per second since the body began to be written
   */
  public abstract void onProgressChanged(long numBytes, long totalBytes, float percent, float speed);
}
