/*
 * Stand-in for ML Kit face detection (not served by any registry here). It finds "faces" from the image's pixels:
 * each connected region whose colour differs clearly from the mean colour of the image's border is one face. Boxes
 * are given in the upright frame (after the InputImage's rotation); tracking numbers the faces from 1, left to right.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Finds faces by colour rather than with a trained model as ML Kit does: each connected region of
 * sampled pixels whose colour differs from the mean border colour by more than COLOUR_DISTANCE
 * becomes one face, so any contrasting shape counts and a face matching its background is missed.
 */
class RegionFaceDetector implements FaceDetector {
  /** Sum of the absolute channel differences above which a pixel is not background. */
  private static final int COLOUR_DISTANCE = 90;
  /** Longest side that is scanned; larger images are sampled. */
  private static final int SCAN_SIZE = 640;

  private final FaceDetectorOptions options;

  RegionFaceDetector(FaceDetectorOptions options) {
    this.options = options;
  }

  @Override
  public Task<List<Face>> process(InputImage image) {
    try {
      return Tasks.forResult(detect(image));
    } catch (RuntimeException e) {
      return Tasks.forException(e);
    }
  }

  private List<Face> detect(InputImage image) {
    int width = image.getWidth();
    int height = image.getHeight();
    int step = Math.max(1, (Math.max(width, height) + SCAN_SIZE - 1) / SCAN_SIZE);
    int cols = (width + step - 1) / step;
    int rows = (height + step - 1) / step;
    int[] rgb = sample(image, step, cols, rows);

    long r = 0, g = 0, b = 0;
    int count = 0;
    for (int y = 0; y < rows; y++) {
      for (int x = 0; x < cols; x++) {
        if (x == 0 || y == 0 || x == cols - 1 || y == rows - 1) {
          int c = rgb[y * cols + x];
          r += (c >> 16) & 0xff;
          g += (c >> 8) & 0xff;
          b += c & 0xff;
          count++;
        }
      }
    }
    int br = (int) (r / count), bg = (int) (g / count), bb = (int) (b / count);

    boolean[] seen = new boolean[cols * rows];
    int[] queue = new int[cols * rows];
    List<Rect> boxes = new ArrayList<>();
    for (int start = 0; start < seen.length; start++) {
      if (seen[start] || !differs(rgb[start], br, bg, bb)) continue;
      int head = 0, tail = 0;
      queue[tail++] = start;
      seen[start] = true;
      int left = cols, top = rows, right = -1, bottom = -1;
      while (head < tail) {
        int p = queue[head++];
        int x = p % cols, y = p / cols;
        left = Math.min(left, x);
        right = Math.max(right, x);
        top = Math.min(top, y);
        bottom = Math.max(bottom, y);
        int[] next = {x > 0 ? p - 1 : -1, x < cols - 1 ? p + 1 : -1, y > 0 ? p - cols : -1, y < rows - 1 ? p + cols : -1};
        for (int n : next) {
          if (n >= 0 && !seen[n] && differs(rgb[n], br, bg, bb)) {
            seen[n] = true;
            queue[tail++] = n;
          }
        }
      }
      Rect box = new Rect(left * step, top * step, Math.min(width, (right + 1) * step), Math.min(height, (bottom + 1) * step));
      boxes.add(upright(box, width, height, image.getRotationDegrees()));
    }

    int uprightWidth = image.getRotationDegrees() % 180 == 0 ? width : height;
    boxes.removeIf(box -> box.width() < options.minFaceSize * uprightWidth);
    boxes.sort(Comparator.comparingInt((Rect box) -> box.left).thenComparingInt(box -> box.top));
    List<Face> faces = new ArrayList<>();
    for (Rect box : boxes) {
      // Unlike ML Kit, whose tracking ids follow one face from frame to frame, ids here are
      // renumbered on every call in left-to-right order, so a face keeps its id only while that
      // order and the face count stay the same.
      faces.add(new Face(box, options.trackingEnabled ? faces.size() + 1 : null));
    }
    return faces;
  }

  private static boolean differs(int c, int r, int g, int b) {
    return Math.abs(((c >> 16) & 0xff) - r) + Math.abs(((c >> 8) & 0xff) - g) + Math.abs((c & 0xff) - b) > COLOUR_DISTANCE;
  }

  /** Turns a box in the stored frame into the frame that the rotation makes upright. */
  private static Rect upright(Rect box, int width, int height, int rotation) {
    switch (rotation) {
      case 90: return new Rect(height - box.bottom, box.left, height - box.top, box.right);
      case 180: return new Rect(width - box.right, height - box.bottom, width - box.left, height - box.top);
      case 270: return new Rect(box.top, width - box.right, box.bottom, width - box.left);
      default: return box;
    }
  }

  /** Every step-th pixel as 0xRRGGBB, from a bitmap or from a YUV_420_888 camera image. */
  private static int[] sample(InputImage image, int step, int cols, int rows) {
    int[] rgb = new int[cols * rows];
    Bitmap bitmap = image.getBitmapInternal();
    if (bitmap != null) {
      for (int y = 0; y < rows; y++) {
        for (int x = 0; x < cols; x++) {
          rgb[y * cols + x] = bitmap.getPixel(x * step, y * step) & 0xffffff;
        }
      }
      return rgb;
    }
    Image media = image.getMediaImage();
    if (media == null) throw new IllegalArgumentException("Only bitmap and media images are supported");
    Image.Plane[] planes = media.getPlanes();
    ByteBuffer yb = planes[0].getBuffer(), ub = planes[1].getBuffer(), vb = planes[2].getBuffer();
    for (int y = 0; y < rows; y++) {
      for (int x = 0; x < cols; x++) {
        int px = x * step, py = y * step;
        int lum = yb.get(py * planes[0].getRowStride() + px * planes[0].getPixelStride()) & 0xff;
        int uv = (py / 2) * planes[1].getRowStride() + (px / 2) * planes[1].getPixelStride();
        int u = (ub.get(uv) & 0xff) - 128;
        int v = (vb.get((py / 2) * planes[2].getRowStride() + (px / 2) * planes[2].getPixelStride()) & 0xff) - 128;
        int r = clamp(lum + (int) (1.402f * v));
        int g = clamp(lum - (int) (0.344f * u + 0.714f * v));
        int b = clamp(lum + (int) (1.772f * u));
        rgb[y * cols + x] = (r << 16) | (g << 8) | b;
      }
    }
    return rgb;
  }

  private static int clamp(int value) {
    return Math.max(0, Math.min(255, value));
  }
}
