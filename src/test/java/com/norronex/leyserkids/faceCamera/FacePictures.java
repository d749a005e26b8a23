/*
 * Draws test pictures as a white ARGB_8888 bitmap with one skin-coloured oval per given rectangle,
 * and can add black eyes and a mouth scaled to each face's width. It can then write any bitmap as
 * a quality-95 JPEG.
 */
package com.norronex.leyserkids.faceCamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Made-up pictures for the tests and the example: skin-coloured ovals on white, with sharp eyes or none. */
public final class FacePictures {
  public static final int SKIN = Color.rgb(240, 190, 150);

  private FacePictures() {}

  public static Bitmap draw(int width, int height, boolean sharp, Rect... faces) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    Canvas canvas = new Canvas(bitmap);
    Paint skin = new Paint();
    skin.setColor(SKIN);
    Paint dark = new Paint();
    dark.setColor(Color.BLACK);
    for (Rect face : faces) {
      canvas.drawOval(new RectF(face), skin);
      if (sharp) {
        // Features sit in tenths of the face width: for a face at (40, 60, 240, 300) eye is 20, so
        // the eyes span x 90–120 and 160–190 at y 120–150, and the mouth spans x 100–180 at y
        // 240–254.
        float eye = face.width() / 10f;
        canvas.drawRect(face.left + 2.5f * eye, face.top + 3 * eye, face.left + 4 * eye, face.top + 4.5f * eye, dark);
        canvas.drawRect(face.right - 4 * eye, face.top + 3 * eye, face.right - 2.5f * eye, face.top + 4.5f * eye, dark);
        canvas.drawRect(face.left + 3 * eye, face.bottom - 3 * eye, face.right - 3 * eye, face.bottom - 2.3f * eye, dark);
      }
    }
    return bitmap;
  }

  public static File saveJpeg(Bitmap bitmap, File file) throws IOException {
    // try-with-resources closes the stream even when compress throws.
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    return file;
  }
}
