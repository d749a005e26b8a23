/*
 * Static helpers used by the uploader and the thumbnail builder: zero padding for block IDs, temp
 * files in the app cache, video duration, file size and name from a content URI, MIME type lookup
 * and decimal rounding. Each method stands alone and keeps no state.
 */
package com.obbelio;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.ReactContext;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class Utils {
  public static String padLeftZero(String inputString, int length) {
    return padLeft(inputString, length, "0");
  }

  public static String trimStart(String input, char c) {
    // Removes the leading run of c, e.g. trimStart("007", '0') gives "7".
    String regex = "^[" + c + "]+";
    return input.replaceAll(regex, "");
  }

  public static String padLeft(String inputString, int length, String seed) {
    // Prefixes length copies of seed and then drops as many leading characters as the input has.
    // For example, padding "7" to 6 gives "0000007" less one character, which is "000007". With a
    // one-character seed, longer inputs keep only their last length characters.
    return (Utils.repeat(seed, length) + inputString).substring(inputString.length());
  }

  public static String repeat(String seed, int num) {
    StringBuilder sb = new StringBuilder(seed);
    // Starts at 1 because the builder already holds one copy, so a num of 0 or 1 both give a
    // single copy.
    for (int i = 1; i < num; i++) {
      sb.append(seed);
    }
    return sb.toString();
  }

  public static File createTempFile(ReactContext ctx, String suffix) throws Exception {
    File directory = ctx.getCacheDir();
    // mkdirs runs only when the cache directory is missing, and failure to create it is raised as
    // an Exception.
    if (!directory.exists() && !directory.isDirectory()) {
      boolean created = directory.mkdirs();
      if (!created) {
        throw new Exception("Create temp directories failed: " + directory.getAbsolutePath());
      }
    }

    return File.createTempFile("RNTransfer-", suffix, directory);
  }

  public static double getVideoDuration(ReactContext ctx, Uri path) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    String time;
    try {
      retriever.setDataSource(ctx, path);
      // The duration metadata is a string of milliseconds, or null when it is absent.
      time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    } finally {
      try {
        // release runs whether or not reading succeeded.
        retriever.release();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    if (time == null) {
      time = "0";
    }

    // A missing duration counts as 0, and "12500" ms becomes 12.5 s.
    long timeInMills = Long.parseLong(time);
    return timeInMills / 1000.0;
  }

  public static long getFileSize(ReactContext ctx, Uri uri) {
    try (Cursor returnCursor = ctx.getContentResolver().query(uri, null, null, null, null)) {
      // Reads the SIZE column of the first row returned by the provider.
      int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
      returnCursor.moveToFirst();
      return returnCursor.getLong(sizeIndex);
    }
  }

  public static long getFileSize(String filePath) {
    File file = new File(filePath);
    return file.length();
  }

  public static String getFileNameFromUri(ReactContext ctx, Uri uri) {
    try (Cursor returnCursor = ctx.getContentResolver().query(uri, null, null, null, null)) {
      int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
      returnCursor.moveToFirst();
      return returnCursor.getString(nameIndex);
    }
  }

  public static boolean isNullOrWhiteSpaceString(String value) {
    // trim drops characters up to the space code, so strings of tabs and newlines also count as
    // blank.
    if (value == null || value.isEmpty() || value.trim().isEmpty()) {
      return true;
    }

    return false;
  }

  public static String getMimeType(Context context, Uri uri) {
    String mimeType;
    // Content URIs ask their provider, and other URIs use the lowercased file extension; either
    // path may give null.
    if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
      mimeType = context.getContentResolver().getType(uri);
    } else {
      String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
      mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
    }

    return mimeType;
  }

  public static double changePrecision(double value, int scalePoint) {
    // BigDecimal.valueOf uses the double's decimal string, so 2.345 at scale 2 rounds half up to
    // 2.35.
    return (BigDecimal.valueOf(value).setScale(scalePoint, RoundingMode.HALF_UP).doubleValue());
  }
}
