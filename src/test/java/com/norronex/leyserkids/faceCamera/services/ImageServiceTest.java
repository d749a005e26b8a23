/*
 * Checks two ImageService results under Robolectric native graphics. A camera frame built from a
 * known bitmap must come back as that bitmap through NV21, and the blur score must be zero for a
 * flat image and positive for one bright dot.
 */
package com.norronex.leyserkids.faceCamera.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import reacthost.CameraFrame;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageServiceTest {
  private final ImageService imageService = new ImageService();

  @Test
  public void yuvFrameBecomesTheBitmapItWasMadeFrom() {
    Bitmap source = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
    source.eraseColor(Color.rgb(200, 40, 90));
    // Green fills columns 0 and 1 whole, so every 2 x 2 block across which NV21 shares its chroma
    // holds a single colour, and the round trip can stay within 3 per channel.
    for (int y = 0; y < 4; y++) {
      source.setPixel(0, y, Color.rgb(10, 220, 30));
      source.setPixel(1, y, Color.rgb(10, 220, 30));
    }
    Bitmap bitmap = imageService.yuvImageToBitmap(new CameraFrame(source).getImage(), android.graphics.ImageFormat.NV21);
    assertEquals(6, bitmap.getWidth());
    assertEquals(4, bitmap.getHeight());
    // (0, 3) samples the green columns and (5, 0) the base colour, at opposite corners.
    for (int[] at : new int[][] {{0, 3}, {5, 0}}) {
      int expected = source.getPixel(at[0], at[1]), actual = bitmap.getPixel(at[0], at[1]);
      assertEquals(Color.red(expected), Color.red(actual), 3);
      assertEquals(Color.green(expected), Color.green(actual), 3);
      assertEquals(Color.blue(expected), Color.blue(actual), 3);
    }
  }

  @Test
  public void sharpBitmapScoresAboveAFlatOne() {
    Bitmap flat = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    flat.eraseColor(Color.GRAY);
    Bitmap sharp = flat.copy(Bitmap.Config.ARGB_8888, true);
    sharp.setPixel(4, 4, Color.WHITE);
    assertEquals(0f, imageService.calculateBlurOutput(flat), 0f);
    // The kernel gives a white dot on grey (136) 255 - 136 at its four neighbours.
    assertEquals((255 - 136) / 255f, imageService.calculateBlurOutput(sharp), 1e-6f);
    assertTrue(imageService.calculateBlurOutput(sharp) > imageService.calculateBlurOutput(flat));
  }
}
