/*
 * React Native host stand-in (test and example class path only): the device's media provider, which Robolectric
 * lacks. It serves a picked video as the photo picker or the camera hands it back: a content Uri whose provider
 * gives the file's bytes, display name, size and type; the duration is put into Robolectric's media metadata, and the
 * video itself is one H.264 track of that duration (MediaStack).
 */
package reacthost;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public class VideoProvider extends ContentProvider {
  public static final String AUTHORITY = "reacthost.media";

  private static final class Video {
    final File file;
    final String name;
    final String type;

    Video(File file, String name, String type) {
      this.file = file;
      this.name = name;
      this.type = type;
    }
  }

  private static final Map<String, Video> videos = new ConcurrentHashMap<>();

  /** Serves the file under the display name and type as a video of this duration, and gives its content Uri. */
  public static Uri serve(Context context, File file, String displayName, String type, long durationMillis) {
    Robolectric.setupContentProvider(VideoProvider.class, AUTHORITY);
    Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(String.valueOf(videos.size() + 1)).build();
    videos.put(uri.getLastPathSegment(), new Video(file, displayName, type));
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri),
        MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMillis));
    MediaStack.addVideo(context, uri, durationMillis);
    return uri;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Video video = videos.get(uri.getLastPathSegment());
    MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    cursor.addRow(new Object[] {video.name, video.file.length()});
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    return videos.get(uri.getLastPathSegment()).type;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(videos.get(uri.getLastPathSegment()).file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
