/*
 * React Native host stand-in (test and example class path only): the device's camera frame, which Robolectric
 * lacks. A YUV_420_888 image made from a Bitmap, as a camera's ImageReader hands it on: a Y plane with padded rows,
 * and U and V planes that interleave in one buffer (pixel stride 2), as camera drivers give them.
 */
package reacthost;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;
import java.nio.ByteBuffer;

public class CameraFrame {
  private static final int ROW_PADDING = 16;
  private final FrameImage image;

  public CameraFrame(Bitmap bitmap) {
    image = new FrameImage(bitmap);
  }

  public Image getImage() { return image; }

  static final class FrameImage extends Image {
    final int width;
    final int height;
    private final Plane[] planes;

    FrameImage(Bitmap bitmap) {
      width = bitmap.getWidth();
      height = bitmap.getHeight();
      int yStride = width + ROW_PADDING;
      int chromaStride = (width + 1) / 2 * 2;
      byte[] luma = new byte[yStride * height];
      byte[] chroma = new byte[chromaStride * ((height + 1) / 2)];
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          int c = bitmap.getPixel(x, y);
          int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
          luma[y * yStride + x] = (byte) Math.round(16 + 0.257f * r + 0.504f * g + 0.098f * b);
          if (x % 2 == 0 && y % 2 == 0) {
            int at = (y / 2) * chromaStride + x;
            chroma[at] = (byte) Math.round(128 - 0.148f * r - 0.291f * g + 0.439f * b);
            chroma[at + 1] = (byte) Math.round(128 + 0.439f * r - 0.368f * g - 0.071f * b);
          }
        }
      }
      ByteBuffer u = ByteBuffer.wrap(chroma);
      ByteBuffer v = ByteBuffer.wrap(chroma, 1, chroma.length - 1).slice();
      planes = new Plane[] {new FramePlane(ByteBuffer.wrap(luma), yStride, 1),
          new FramePlane(u, chromaStride, 2), new FramePlane(v, chromaStride, 2)};
    }

    @Override public int getFormat() { return ImageFormat.YUV_420_888; }

    @Override public int getWidth() { return width; }

    @Override public int getHeight() { return height; }

    /**
     * Every frame has timestamp 0 in this stub, where a camera's Image carries the time it was
     * captured.
     */
    @Override public long getTimestamp() { return 0; }

    @Override public int getTransform() { return 0; }

    @Override public int getScalingMode() { return 0; }

    @Override public Plane[] getPlanes() { return planes; }

    /**
     * Closing does nothing here, so the planes stay readable after close, unlike Android's Image,
     * whose methods throw IllegalStateException once it is closed.
     */
    @Override public void close() {}
  }

  static final class FramePlane extends Image.Plane {
    private final ByteBuffer buffer;
    private final int rowStride;
    private final int pixelStride;

    FramePlane(ByteBuffer buffer, int rowStride, int pixelStride) {
      this.buffer = buffer;
      this.rowStride = rowStride;
      this.pixelStride = pixelStride;
    }

    @Override public int getRowStride() { return rowStride; }

    @Override public int getPixelStride() { return pixelStride; }

    @Override public ByteBuffer getBuffer() { return buffer; }
  }
}
