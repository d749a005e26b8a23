package com.obbelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.facebook.react.bridge.JavaOnlyMap;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import reacthost.HostContext;
import reacthost.Recorder.RecordingPromise;
import reacthost.VideoProvider;

@RunWith(RobolectricTestRunner.class)
public class TransferPackageTest {
  private final HostContext host = new HostContext(RuntimeEnvironment.getApplication());
  private final TransferModule module = (TransferModule) new TransferPackage().createNativeModules(host).get(0);
  private final ShadowActivity activity = shadowOf(host.getCurrentActivity());

  private Uri video(String name, String type, long durationMillis) throws Exception {
    File file = File.createTempFile("video", ".bin", host.getCacheDir());
    Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
    return VideoProvider.serve(host, file, name, type, durationMillis);
  }

  /** Hands the picker's or the camera's answer back as React Native routes it. */
  private void answer(int resultCode, Uri uri) {
    ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
    host.onActivityResult(host.getCurrentActivity(), request.requestCode, resultCode, new Intent().setData(uri));
  }

  private static String text(AlertDialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void initI18nReplacesTheTextsItGivesAndKeepsTheOthers() throws Exception {
    module.initI18n(JavaOnlyMap.of("invalidateVideoAlertTitle", "動画を選び直してください"));
    RecordingPromise promise = new RecordingPromise();
    module.chooseVideo(false, 60, promise);
    answer(Activity.RESULT_OK, video("photo.png", "image/png", 1000));

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("動画を選び直してください", text(dialog, androidx.appcompat.R.id.alertTitle));
    assertEquals("Please select a valid video file.", text(dialog, android.R.id.message));
    assertFalse(promise.settled);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    assertEquals(MediaStore.ACTION_PICK_IMAGES, activity.getNextStartedActivityForResult().intent.getAction());
  }

  @Test
  public void chooseVideoOpensPickerOrCameraAndChecksWhatComesBack() throws Exception {
    RecordingPromise cancelled = new RecordingPromise();
    module.chooseVideo(true, 30, cancelled);
    Intent camera = activity.peekNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
    assertEquals(30, camera.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
    answer(Activity.RESULT_CANCELED, null);
    assertEquals(TransferResultCode.USER_CANCEL, cancelled.code);

    RecordingPromise tooLong = new RecordingPromise();
    module.chooseVideo(false, 60, tooLong);
    Intent picker = activity.peekNextStartedActivityForResult().intent;
    assertEquals("video/*", picker.getType());
    assertTrue(picker.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false));
    answer(Activity.RESULT_OK, video("sports day.MP4", "video/mp4", 61_200));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("This video is over the 1 minute limit.", text(dialog, android.R.id.message));
    assertFalse(tooLong.settled);

    RecordingPromise valid = new RecordingPromise();
    module.chooseVideo(false, 60, valid);
    answer(Activity.RESULT_OK, video("sports day.mov", "video/quicktime", 60_900));
    // A valid video goes on to the real thumbnailer. Without the device's decoder it finds no frame and completes
    // with no thumbnails, and ThumbnailBuilder fails on reading the first one.
    Exception thumbnail = assertThrows(RuntimeException.class, () -> {
      for (int i = 0; i < 500; i++) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(10);
      }
    });
    assertTrue(thumbnail.toString(), thumbnail.toString().contains("Index 0 out of bounds"));
    assertFalse(valid.settled);

    RecordingPromise upload = new RecordingPromise();
    module.transcodeAndUploadToAzure("https://sas/video", "https://sas/image", 720, upload);
    assertEquals(TransferResultCode.GET_FILE_URL_ERROR, upload.code);
    assertEquals("Get thumbnail file is null.", upload.message);
  }

  @Test
  public void transcodeAndUploadWithoutAChosenVideoRejects() {
    RecordingPromise promise = new RecordingPromise();
    module.transcodeAndUploadToAzure("https://sas/video", "https://sas/image", 480, promise);
    assertEquals(TransferResultCode.GET_FILE_URL_ERROR, promise.code);
    assertEquals("Get video file url is null.", promise.message);
    module.cancel();
  }
}
