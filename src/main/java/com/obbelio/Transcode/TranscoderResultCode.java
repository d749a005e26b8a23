/*
 * String result codes that MyTranscoder passes to ITranscoderListener.completion, one for each way
 * a job ends.
 */
package com.obbelio.Transcode;

public class TranscoderResultCode {
    public static final String SUCCESS = "SUCCESS";             // 成功
    public static final String SUCCESS_NOT_NEEDED = "SUCCESS_NOT_NEEDED";  // 转码过程中未执行转码任务
    public static final String USER_CANCEL = "USER_CANCEL";         // 用户终止转码
    public static final String FAILED = "FAILED";            // 转码过程中失败
}
