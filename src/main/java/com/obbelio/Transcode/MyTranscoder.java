/*
 * Wraps a video transcoding library so a caller can pick one of two quality presets and get
 * progress and the final result through its own listener. The caller builds it with a React
 * context, sets an ITranscoderListener, then calls transcode. The library then calls back into the
 * four overridden methods, which turn results into string codes and clear the stored future.
 * cancelTranscode acts only while that future is held.
 */
package com.obbelio.Transcode;

import android.net.Uri;
import android.renderscript.RSInvalidStateException;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategies;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;

import java.util.concurrent.Future;

public class MyTranscoder implements TranscoderListener {
    public static final String NAME = "MyTranscoder";
    private ReactContext ctx;

    private Future<Void> transcodeFuture;
    private ITranscoderListener listener;

    public MyTranscoder(ReactContext ctx) {
        this.ctx = ctx;
    }

    public void setListener(ITranscoderListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when no job is held, such as before transcode or after a callback has cleared
     * the handle.
     */
    public void cancelTranscode() {
        if (transcodeFuture != null) {
            Log.d(NAME, "cancelTranscode(): cancelled transcode video task.");
            transcodeFuture.cancel(true);
        }
    }

    /**
     * Both checks run before any work starts, so a missing listener fails here rather than as a
     * null dereference inside a callback. Any quality other than Q720p, including null, takes the
     * 480p branch.
     */
    public void transcode(Uri src, String output, VideoQuality quality) {
        if (ctx == null) {
            throw new RSInvalidStateException("MyTranscoder: ReactContext is required!");
        }
        if (listener == null) {
            throw new RSInvalidStateException("MyTranscoder: ITranscoderListener is required!");
        }

        if (quality == VideoQuality.Q720p) {
            // 720 * 1280
            DefaultAudioStrategy audioStrategy = DefaultAudioStrategy.builder()
                    .channels(2)
                    .sampleRate(44100)
                    .bitRate(128 * 1000)
                    .build();

            // The library preset fixes the video size, and the audio here is stereo at 44.1 kHz
            // and 128 kbps.
            transcodeFuture = Transcoder.into(output)
                    .setVideoTrackStrategy(DefaultVideoStrategies.for720x1280())
                    .setAudioTrackStrategy(audioStrategy)
                    .addDataSource(ctx, src)
                    .setListener(this)
                    .transcode();
        } else {
            // Caps the frame at 480 by 858, at 600 kbps and 24 fps.
            DefaultVideoStrategy videoStrategy = DefaultVideoStrategy.atMost(480, 858)
                    .bitRate(600000)
                    .frameRate(24)
                    .build();

            // Matches the 720p branch's channels and sample rate but halves the audio bit rate to
            // 64 kbps.
            DefaultAudioStrategy audioStrategy = DefaultAudioStrategy.builder()
                    .channels(2)
                    .sampleRate(44100)
                    .bitRate(64000)
                    .build();

            // Registering this object as the library listener sends every outcome through the
            // overrides below.
            transcodeFuture = Transcoder.into(output)
                    .setVideoTrackStrategy(videoStrategy)
                    .setAudioTrackStrategy(audioStrategy)
                    .addDataSource(ctx, src)
                    .setListener(this)
                    .transcode();
        }
    }

    @Override
    public void onTranscodeProgress(double progress) {
        // The library reports a fraction, so scaling it gives a percentage; for example, 0.25
        // becomes 25.0.
        double p = progress * 100;
        Log.d(NAME, "onTranscodeProgress(): " + p);
        // Negative values are logged but never forwarded to the listener.
        if (progress >= 0) listener.progress(p);
    }

    @Override
    public void onTranscodeCompleted(int resultCode) {
        // Only SUCCESS_NOT_NEEDED is singled out; every other result code is reported as SUCCESS.
        if (resultCode == Transcoder.SUCCESS_NOT_NEEDED) {
            Log.d(NAME, "onTranscodeCompleted(): SUCCESS_NOT_NEEDED");
            listener.completion(TranscoderResultCode.SUCCESS_NOT_NEEDED,
                    "No need to transcode.");
        } else {
            Log.d(NAME, "onTranscodeCompleted(): SUCCESS");
            listener.completion(TranscoderResultCode.SUCCESS, "Transcode success.");
        }
        // Clearing the handle in each final callback makes a later cancelTranscode do nothing.
        transcodeFuture = null;
    }

    @Override
    public void onTranscodeCanceled() {
        Log.d(NAME, "onTranscodeCanceled().");
        listener.completion(TranscoderResultCode.USER_CANCEL,
                "Transcode canceled.");
        transcodeFuture = null;
    }

    @Override
    public void onTranscodeFailed(Throwable exception) {
        Log.d(NAME, "onTranscodeFailed(): " + exception.getMessage());
        exception.printStackTrace();
        // The exception message is passed on as the completion message and may be null.
        listener.completion(TranscoderResultCode.FAILED,
                exception.getMessage());
        transcodeFuture = null;
    }
}
