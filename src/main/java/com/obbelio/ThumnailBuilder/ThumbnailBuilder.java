/*
 * Builds a PNG thumbnail from a video URI with the Transcoder thumbnailer. build prepares a
 * source, clipped to the first five seconds for longer videos, then starts the work and keeps its
 * Future so cancelBuild can interrupt it. The library calls back into this object: a cancel or a
 * failure goes straight to the listener, and on completion the first thumbnail is written to a new
 * cache temp file whose path goes to the listener. Each outcome callback clears the stored Future,
 * and setListener must be called before build because those callbacks use the listener.
 */
package com.obbelio.ThumnailBuilder;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.otaliastudios.transcoder.ThumbnailerListener;
import com.otaliastudios.transcoder.ThumbnailerOptions;
import com.otaliastudios.transcoder.source.ClipDataSource;
import com.otaliastudios.transcoder.source.DataSource;
import com.otaliastudios.transcoder.source.UriDataSource;
import com.otaliastudios.transcoder.thumbnail.Thumbnail;
import com.otaliastudios.transcoder.thumbnail.UniformThumbnailRequest;
import com.obbelio.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

public class ThumbnailBuilder implements ThumbnailerListener {
  public static final String NAME = "ThumbnailBuilder";
  private ReactContext ctx;
  /**
   * Set by createThumbnailTempFile and read right after it by onThumbnailsCompleted to report the
   * written file.
   */
  private String outputThumbnailFilePath;
  private IThumbnailBuilderListener listener;
  /**
   * Non-null only from build until an outcome callback clears it, so a later cancelBuild does
   * nothing.
   */
  private Future<Void> builderFuture;

  public ThumbnailBuilder(ReactContext reactContext) {
    this.ctx = reactContext;
  }

  public void setListener(IThumbnailBuilderListener listener) {
    this.listener = listener;
  }

  public void cancelBuild() {
    if (this.builderFuture != null) {
      Log.d(NAME, "cancelBuild(): cancelled build thumbnail task.");
      // Passing true interrupts the running work; the library then reports through
      // onThumbnailsCanceled.
      this.builderFuture.cancel(true);
    }
  }

  public void build(Uri sourceFilePath) {
    Log.d(NAME, "build(): start...");

    ThumbnailerOptions.Builder builder = new ThumbnailerOptions.Builder();

    // Only the first thumbnail of the result is saved.
    UniformThumbnailRequest uniformThumbnailRequest = new UniformThumbnailRequest(2);
    builder.addThumbnailRequest(uniformThumbnailRequest);

    builder.setListener(this);

    // Prepare data source
    DataSource dataSource = prepareSource(sourceFilePath);
    builder.addDataSource(dataSource);

    // Starts the work and returns at once; results arrive through the callbacks below.
    this.builderFuture = builder.thumbnails();
  }

  private DataSource prepareSource(Uri sourceFilePath) {
    DataSource dataSource = new UriDataSource(
            this.ctx,
            sourceFilePath
    );

    // Restrict the video to prevent time-consuming.
    long videoDuration = (long) Math.floor(Utils.getVideoDuration(this.ctx, sourceFilePath));
    if (videoDuration < 5) {
      return dataSource;
    }
    // Clip bounds are in microseconds, so 1000 * 1000 * 5 keeps the first five seconds.
    dataSource = new ClipDataSource(
            new UriDataSource(this.ctx, sourceFilePath),
            0,
            1000 * 1000 * 5
    );

    return dataSource;
  }

  @Override
  public void onThumbnailsCanceled() {
    Log.d(NAME, "Thumbnail build canceled.");
    listener.completion(
            ThumbnailBuilderResultCode.USER_CANCEL,
            "Thumbnail build canceled.",
            null
    );
    this.builderFuture = null;
  }

  @Override
  public void onThumbnailsFailed(Throwable throwable) {
    Log.d(NAME, "Thumbnail build failed: " + throwable.getMessage());
    throwable.printStackTrace();
    listener.completion(
            ThumbnailBuilderResultCode.FAILED,
            throwable.getMessage(),
            null
    );
    this.builderFuture = null;
  }

  @Override
  public void onThumbnail(Thumbnail thumbnail){}

  @Override
  public void onThumbnailsCompleted(List<Thumbnail> thumbnails) {
    this.builderFuture = null;

    // On failure the helper has already reported FAILED, so returning here avoids a second
    // completion.
    FileOutputStream outputPngStream = this.createThumbnailTempFile();
    if (outputPngStream == null) {
      return;
    }

    boolean compressSuccess;
    // The stream is closed, and its data flushed, before the file is handed on.
    try (outputPngStream) {
      // PNG is lossless, so the quality value of 100 has no effect; compress returns false if the
      // bitmap cannot be written.
      compressSuccess = thumbnails.get(0).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, outputPngStream);
    } catch (IOException e) {
      // A failure to close the stream also counts as a failed build, since the file may be
      // incomplete.
      compressSuccess = false;
    }
    if (compressSuccess) {
      Log.d(NAME, "Thumbnail build success: " + this.outputThumbnailFilePath);
      listener.completion(
              ThumbnailBuilderResultCode.SUCCESS,
              "Build thumbnail success.",
              this.outputThumbnailFilePath
      );
    } else {
      Log.d(NAME, "Thumbnail build failed: Bitmap compress failed.");
      listener.completion(
              ThumbnailBuilderResultCode.FAILED,
              "Convert bitmap to png failed.",
              null
      );
    }
  }

  private FileOutputStream createThumbnailTempFile() {
    try {
      File thumbnailFile = Utils.createTempFile(this.ctx, ".png");
      this.outputThumbnailFilePath = thumbnailFile.getAbsolutePath();
      Log.d(NAME, "createThumbnailTempFile(): Temp file path: " + this.outputThumbnailFilePath);

      return new FileOutputStream(thumbnailFile);
    } catch (Exception e) {
      Log.d(NAME, "createThumbnailTempFile(): " + e.getMessage());
      e.printStackTrace();
      // Any error, including one from opening the stream, is reported as FAILED here and signalled
      // to the caller by returning null.
      listener.completion(
              ThumbnailBuilderResultCode.FAILED,
              "Create temp file failed: " + e,
              null
      );

      return null;
    }
  }
}
