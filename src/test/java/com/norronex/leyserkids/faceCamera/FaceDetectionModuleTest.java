/*
 * Runs the face-detection native module under Robolectric with native graphics, on JPEGs drawn by
 * FacePictures and saved in the cache directory. Each test hands a path to detect(), then reads
 * the promise's array of faces, where crop() turns one face's "image" bytes back into a bitmap for
 * pixel checks.
 */
package com.norronex.leyserkids.faceCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import androidx.exifinterface.media.ExifInterface;
import com.facebook.react.bridge.ReadableArray;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import reacthost.HostContext;
import reacthost.Recorder.RecordingPromise;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDetectionModuleTest {
  private final HostContext context = new HostContext(RuntimeEnvironment.getApplication());
  private final FaceDetectionModule module =
      (FaceDetectionModule) new FaceCameraPackage().createNativeModules(context).get(0);

  private RecordingPromise detect(String path) {
    RecordingPromise promise = new RecordingPromise();
    module.detectFaceWithImage(path, promise);
    // Results that reach the promise through the main thread arrive only once the paused looper is
    // advanced, and these tests allow it 20 ms of looper time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    return promise;
  }

  private static Bitmap crop(ReadableArray faces, int index) {
    ReadableArray image = faces.getMap(index).getArray("image");
    byte[] jpeg = new byte[image.size()];
    // Each int holds one JPEG byte, and the cast keeps its low eight bits, so a byte sent as 0 to
    // 255 or as -128 to 127 decodes the same.
    for (int i = 0; i < jpeg.length; i++) jpeg[i] = (byte) image.getInt(i);
    return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
  }

  private static void assertSkin(int pixel) {
    // A tolerance of 12 per channel absorbs JPEG loss from saving at quality 95 and from encoding
    // the crop again.
    assertEquals(Color.red(FacePictures.SKIN), Color.red(pixel), 12);
    assertEquals(Color.green(FacePictures.SKIN), Color.green(pixel), 12);
    assertEquals(Color.blue(FacePictures.SKIN), Color.blue(pixel), 12);
  }

  @Test
  public void facesOfAtLeast112PxAreCroppedTo300PxJpegs() throws Exception {
    // The faces are 200 x 240, 140 x 140 and 80 x 80 pixels, all with eyes and a mouth, and the
    // last one touches the right edge.
    File file = FacePictures.saveJpeg(FacePictures.draw(640, 480, true,
        new Rect(40, 60, 240, 300), new Rect(380, 100, 520, 240), new Rect(560, 380, 640, 460)),
        new File(context.getCacheDir(), "group.jpg"));
    for (String path : new String[] {file.getAbsolutePath(), "file://" + file.getAbsolutePath()}) {
      ReadableArray faces = (ReadableArray) detect(path).value;
      // Only the two larger faces count, and the 80-pixel face is expected to be left out.
      assertEquals(2, faces.size());
      Bitmap first = crop(faces, 0);
      assertEquals(300, first.getWidth());
      assertEquals(300, first.getHeight());
      assertSkin(first.getPixel(150, 200));
    }
  }

  @Test
  public void exifRotationIsHonouredAndEmptyOrMissingImagesAnswer() throws Exception {
    // Stored sideways: the face is tall once the EXIF rotation of 90 degrees is applied.
    File file = FacePictures.saveJpeg(FacePictures.draw(400, 300, false, new Rect(100, 50, 300, 200)),
        new File(context.getCacheDir(), "sideways.jpg"));
    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    // saveAttributes rewrites the file, so the orientation tag is in place before detection reads
    // it.
    exif.saveAttributes();
    Bitmap crop = crop((ReadableArray) detect("file://" + file.getAbsolutePath()).value, 0);
    // The 150 x 200 upright face fills the crop's height, with white beside it.
    assertSkin(crop.getPixel(150, 150));
    // White has a blue of 255 and the skin colour 150, so a blue above 240 tells background from
    // face.
    assertTrue(Color.blue(crop.getPixel(10, 150)) > 240);

    File blank = FacePictures.saveJpeg(FacePictures.draw(200, 200, false), new File(context.getCacheDir(), "blank.jpg"));
    // A picture with no faces resolves with an empty array rather than rejecting.
    assertEquals(0, ((ReadableArray) detect(blank.getAbsolutePath()).value).size());

    RecordingPromise missing = detect("/no/such/file.jpg");
    assertEquals("1", missing.code);
  }
}
