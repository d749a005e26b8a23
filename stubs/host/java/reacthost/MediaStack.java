/*
 * React Native host stand-in (test and example class path only): the device's media codecs and GPU, which Robolectric
 * lacks, so that the real transcoder makes thumbnails and transcodes. Shadows of Android framework classes only:
 * MediaExtractor gives a picked video's one H.264 track sample by sample at its frame rate, and ends; MediaCodec hands
 * each frame a decoder renders to its output surface, gives encoders an input surface, a codec-specific SPS and an end
 * of stream; EGLExt's presentation time, set once for each frame drawn into that surface, queues the frame into the
 * encoder. The codecs pass bytes through; Robolectric's EGL14, GLES20 and MediaMuxer do the rest.
 */
package reacthost;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class MediaStack {
  /** The device's videos: landscape 720p at 30 frames a second. */
  public static final int WIDTH = 1280, HEIGHT = 720, FRAME_RATE = 30;
  /** Bytes of one sample, which is also the codecs' buffer size, so that each read is one frame. */
  private static final int SAMPLE_SIZE = 64;
  /** Sequence parameter set of a baseline-profile H.264 stream. */
  private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e};
  /** The encoder whose input surface was made last: frames drawn into it go there. */
  private static volatile MediaCodec encoder;
  private static final Map<String, WeakReference<SurfaceTexture>> textures = new ConcurrentHashMap<>();

  private MediaStack() {}

  /** Makes the video at this Uri one H.264 track of this duration, and installs the device's H.264 codecs. */
  static void addVideo(Context context, Uri uri, long durationMillis) {
    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
    format.setLong(MediaFormat.KEY_DURATION, durationMillis * 1000);
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, SAMPLE_SIZE);
    int frames = (int) Math.max(1, durationMillis * FRAME_RATE / 1000);
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri), format, new byte[frames * SAMPLE_SIZE]);
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
        new ShadowMediaCodec.CodecConfig(SAMPLE_SIZE, SAMPLE_SIZE, (in, out) -> out.put(in)));
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(SAMPLE_SIZE, SAMPLE_SIZE,
        new ShadowMediaCodec.CodecConfig.Codec() {
          @Override
          public void process(ByteBuffer in, ByteBuffer out) {
            out.put(in);
          }

          @Override
          public void onConfigured(MediaFormat outputFormat, Surface surface, MediaCrypto crypto, int flags) {
            outputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
          }
        }));
  }

  /** Samples come at the track's frame rate; once all are read there is no sample and no track. */
  @Implements(MediaExtractor.class)
  public static class ShadowVideoExtractor extends ShadowMediaExtractor {
    @Implementation
    protected long getSampleTime() {
      int track = super.getSampleTrackIndex();
      if (track < 0) return -1;
      int position = ReflectionHelpers.<int[]>getField(this, "trackSampleReadPositions")[track];
      byte[] data = ReflectionHelpers.getField(
          ReflectionHelpers.<java.util.List<?>>getField(this, "tracks").get(track), "sampleData");
      return position >= data.length ? -1 : position * getTrackFormat(track).getLong(MediaFormat.KEY_DURATION) / data.length;
    }

    @Implementation
    protected int getSampleTrackIndex() {
      return getSampleTime() < 0 ? -1 : super.getSampleTrackIndex();
    }
  }

  @Implements(MediaCodec.class)
  public static class ShadowSurfaceCodec extends ShadowMediaCodec {
    @RealObject private MediaCodec codec;
    private Surface output;

    @Override
    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
        @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
      super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
      output = surface;
    }

    /** A rendered frame reaches the texture behind the output surface (a Surface is named after its texture). */
    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
      super.releaseOutputBuffer(index, render);
      if (render && output != null) {
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
            ClassParameter.from(WeakReference.class, textures.get(ReflectionHelpers.<String>getField(output, "mName"))));
      }
    }

    @Implementation
    protected Surface createInputSurface() {
      encoder = codec;
      return new Surface(new SurfaceTexture(0));
    }

    @Implementation
    protected void signalEndOfInputStream() {
      queue(codec, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
  }

  /** Keeps each texture's reference to itself, which its native side would hand back with each frame. */
  @Implements(SurfaceTexture.class)
  public static class ShadowFrameTexture extends ShadowSurfaceTexture {
    @Implementation
    protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode, WeakReference<SurfaceTexture> weakSelf) {
      textures.put(weakSelf.get().toString(), weakSelf);
    }
  }

  @Implements(EGLExt.class)
  public static class ShadowPresentationEGLExt {
    /** Called once for each frame drawn into the encoder's input surface, before it is swapped in. */
    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nanos) {
      queue(encoder, SAMPLE_SIZE, nanos / 1000, 0);
      return true;
    }
  }

  private static void queue(MediaCodec codec, int size, long presentationTimeUs, int flags) {
    int index = codec.dequeueInputBuffer(1_000_000);
    // An interrupted wait is a cancelled transcode: the transcoder ends it.
    if (index < 0 && Thread.currentThread().isInterrupted()) return;
    if (index < 0) throw new IllegalStateException("The encoder took no input for 1 s");
    codec.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
  }
}
