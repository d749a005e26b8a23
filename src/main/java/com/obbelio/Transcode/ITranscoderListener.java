/*
 * Receives progress as a percentage, plus a string result code and message, from MyTranscoder.
 */
package com.obbelio.Transcode;

public interface ITranscoderListener {
    void progress(double progress);

    void completion(String code, String message);
}
