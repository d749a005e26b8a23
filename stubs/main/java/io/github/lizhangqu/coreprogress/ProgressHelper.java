/*
 * Replacement for coreprogress (io.github.lizhangqu, not served by any registry here): wraps an OkHttp request
 * body so that the bytes really written to the connection are counted and reported.
 */
package io.github.lizhangqu.coreprogress;

import java.io.IOException;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public final class ProgressHelper {
  private ProgressHelper() {}

  public static RequestBody withProgress(RequestBody body, ProgressListener listener) {
    return new RequestBody() {
      @Override
      public MediaType contentType() {
        return body.contentType();
      }

      @Override
      public long contentLength() throws IOException {
        return body.contentLength();
      }

      @Override
      public void writeTo(BufferedSink sink) throws IOException {
        long total = contentLength();
        long started = System.nanoTime();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
          private long written;

          @Override
          public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            written += byteCount;
            float seconds = Math.max((System.nanoTime() - started) / 1e9f, 1e-6f);
            float percent = total > 0 ? (float) written / total : 0f;
            listener.onProgressChanged(written, total, percent, written / seconds);
          }
        });
        body.writeTo(counting);
        counting.flush();
      }
    };
  }
}
