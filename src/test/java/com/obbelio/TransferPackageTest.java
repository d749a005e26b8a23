/*
 * Drives TransferModule end to end under Robolectric. chooseVideo starts the picker or the camera
 * for a result, and answer() sends the result back through the host; the module then either shows
 * a dialog or resolves with the video's name, size, duration and a thumbnail.
 * transcodeAndUploadToAzure uploads the last chosen video and its thumbnail to Azurite SAS URLs
 * while sending Progress events, so each upload test chooses first. await() keeps the main looper
 * moving while the module's threads work.
 */
package com.obbelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import reacthost.AzuriteBackend;
import reacthost.HostContext;
import reacthost.Recorder.RecordingPromise;
import reacthost.VideoProvider;

@RunWith(RobolectricTestRunner.class)
public class TransferPackageTest {
  private final HostContext host = new HostContext(RuntimeEnvironment.getApplication());
  private final TransferModule module = (TransferModule) new TransferPackage().createNativeModules(host).get(0);
  /**
   * Records the activities the module starts for a result on the host's current activity.
   */
  private final ShadowActivity activity = shadowOf(host.getCurrentActivity());

  private Uri video(String name, String type, long durationMillis) throws Exception {
    File file = File.createTempFile("video", ".bin", host.getCacheDir());
    Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
    // The file holds 8 bytes, which is the size asserted later, while name, MIME type and duration
    // are what the served Uri reports.
    return VideoProvider.serve(host, file, name, type, durationMillis);
  }

  /** Hands the picker's or the camera's answer back as React Native routes it. */
  private void answer(int resultCode, Uri uri) {
    // Takes the next recorded start-for-result and reuses its request code, so each answer must
    // follow exactly one chooseVideo.
    ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
    host.onActivityResult(host.getCurrentActivity(), request.requestCode, resultCode, new Intent().setData(uri));
  }

  private static String text(AlertDialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void initI18nReplacesTheTextsItGivesAndKeepsTheOthers() throws Exception {
    // Only the alert title key is given, so the message keeps its built-in English text.
    module.initI18n(JavaOnlyMap.of("invalidateVideoAlertTitle", "動画を選び直してください"));
    RecordingPromise promise = new RecordingPromise();
    module.chooseVideo(false, 60, promise);
    // A PNG image is not a video, so the module shows its invalid-video dialog instead of
    // settling.
    answer(Activity.RESULT_OK, video("photo.png", "image/png", 1000));

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("動画を選び直してください", text(dialog, androidx.appcompat.R.id.alertTitle));
    assertEquals("Please select a valid video file.", text(dialog, android.R.id.message));
    assertFalse(promise.settled);
    // The positive button opens the picker again, and idling the looper lets that launch run.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    assertEquals(MediaStore.ACTION_PICK_IMAGES, activity.getNextStartedActivityForResult().intent.getAction());
  }

  @Test
  public void chooseVideoOpensPickerOrCameraAndChecksWhatComesBack() throws Exception {
    RecordingPromise cancelled = new RecordingPromise();
    module.chooseVideo(true, 30, cancelled);
    // peek leaves the request in place for answer() to take.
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
    // 61,200 ms is rejected under the 60 limit, while 60,900 ms below is accepted, and any change
    // to the duration check must keep both outcomes.
    answer(Activity.RESULT_OK, video("sports day.MP4", "video/mp4", 61_200));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("This video is over the 1 minute limit.", text(dialog, android.R.id.message));
    // While the dialog is up, the choice is still open.
    assertFalse(tooLong.settled);
    // Dismissed with back or a tap outside, the dialog ends the choice.
    dialog.cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(TransferResultCode.USER_CANCEL, tooLong.code);

    RecordingPromise valid = new RecordingPromise();
    module.chooseVideo(false, 60, valid);
    answer(Activity.RESULT_OK, video("sports day.mov", "video/quicktime", 60_900));
    ReadableMap chosen = (ReadableMap) await(valid);
    // The name comes back with an .mp4 extension although a .mov file was picked.
    assertEquals("sports day.mp4", chosen.getString("name"));
    assertEquals(8, chosen.getDouble("size"), 0);
    // Duration is given in seconds, so 60,900 ms becomes 60.9.
    assertEquals(60.9, chosen.getDouble("duration"), 0);
    Path thumbnail = Path.of(URI.create(chosen.getString("thumbnail")));
    assertTrue(isPng(Files.readAllBytes(thumbnail)));
    // The thumbnail must be written and closed by the time the promise settles.
    assertFalse(isOpen(thumbnail));

    // A zero limit is no limit, as for the camera.
    RecordingPromise unlimited = new RecordingPromise();
    module.chooseVideo(false, 0, unlimited);
    answer(Activity.RESULT_OK, video("school play.mp4", "video/mp4", 90_000));
    assertEquals(90.0, ((ReadableMap) await(unlimited)).getDouble("duration"), 0);
  }

  @Test
  public void transcodeAndUploadToAzureUploadsTheTranscodedVideoThenItsThumbnail() throws Exception {
    // A 3-second clip is chosen and thumbnailed before the upload starts.
    choose(3000);
    AzuriteBackend.createContainer("transfer");
    String videoSas = AzuriteBackend.blobSasUrl("transfer", "video.mp4");
    String imageSas = AzuriteBackend.blobSasUrl("transfer", "video.png");
    RecordingPromise upload = new RecordingPromise();
    module.transcodeAndUploadToAzure(videoSas, imageSas, 720, upload);

    ReadableMap uploaded = (ReadableMap) await(upload);
    assertEquals("clip.mp4", uploaded.getString("name"));
    AzuriteBackend.Blob video = AzuriteBackend.read(videoSas);
    assertTrue(video.bytes.length > 0);
    // uploadSize is the byte count of the file actually stored, here the transcoded one.
    assertEquals(video.bytes.length, uploaded.getDouble("uploadSize"), 0);
    assertEquals("inline; filename=clip.mp4", video.contentDisposition);
    assertTrue(isPng(AzuriteBackend.read(imageSas).bytes));
    List<HostContext.Event> progress = host.eventsNamed("Progress");
    for (int i = 1; i < progress.size(); i++) {
      // Each Progress event's second argument must rise strictly from one event to the next and
      // end at exactly 100.
      assertTrue(progress.toString(), (double) progress.get(i).args.get(1) > (double) progress.get(i - 1).args.get(1));
    }
    assertEquals(100.0, progress.get(progress.size() - 1).args.get(1));

    // A video that already fits 720p, with key frames 3 s apart, needs no transcode: the picked video itself lands.
    Uri fits = video("fits.mp4", "video/mp4", 3000);
    MediaExtractor extractor = new MediaExtractor();
    extractor.setDataSource(host, fits, null);
    extractor.getTrackFormat(0).setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
    extractor.release();
    choose(fits);
    String fitsSas = AzuriteBackend.blobSasUrl("transfer", "fits.mp4");
    RecordingPromise original = new RecordingPromise();
    module.transcodeAndUploadToAzure(fitsSas, AzuriteBackend.blobSasUrl("transfer", "fits.png"), 720, original);
    // An uploadSize of 8 and the 8 stored bytes show that the picked file was uploaded unchanged.
    assertEquals(8, ((ReadableMap) await(original)).getDouble("uploadSize"), 0);
    assertArrayEquals(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}, AzuriteBackend.read(fitsSas).bytes);
  }

  @Test
  public void transcodeAndUploadRejectsWithoutAVideoOrThumbnailAndCancelStopsTheTranscode() throws Exception {
    RecordingPromise none = new RecordingPromise();
    module.transcodeAndUploadToAzure("https://sas/video", "https://sas/image", 480, none);
    // A fresh module has no chosen video, so this case must come first in the test.
    assertEquals(TransferResultCode.GET_FILE_URL_ERROR, none.code);
    assertEquals("Get video file url is null.", none.message);

    // A 60-second clip sits exactly on the 60 limit that choose() uses and is accepted.
    choose(60_000);
    // A new choice drops the thumbnail; cancelled, it leaves the video without one.
    module.chooseVideo(false, 60, new RecordingPromise());
    answer(Activity.RESULT_CANCELED, null);
    RecordingPromise noThumbnail = new RecordingPromise();
    module.transcodeAndUploadToAzure("https://sas/video", "https://sas/image", 480, noThumbnail);
    assertEquals(TransferResultCode.GET_FILE_URL_ERROR, noThumbnail.code);
    assertEquals("Get thumbnail file is null.", noThumbnail.message);

    choose(60_000);
    RecordingPromise cancelled = new RecordingPromise();
    module.transcodeAndUploadToAzure("https://sas/video", "https://sas/image", 480, cancelled);
    long end = System.currentTimeMillis() + 30_000;
    // Waits up to 30 s for the first Progress event, so the cancel lands while the transcode is
    // running, and idles the looper so posted events are delivered.
    while (host.eventsNamed("Progress").isEmpty() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(5);
    }
    module.cancel();
    await(cancelled);
    assertEquals(cancelled.toString(), TransferResultCode.USER_CANCEL, cancelled.code);
    assertEquals("User cancelled while transcode.", cancelled.message);
  }

  /** Picks a video of this length and waits for its thumbnail. */
  private void choose(long durationMillis) throws Exception {
    choose(video("clip.mp4", "video/mp4", durationMillis));
  }

  private void choose(Uri video) throws Exception {
    RecordingPromise chosen = new RecordingPromise();
    // Because of the 60-second limit, a clip over it would bring up the dialog instead of
    // resolving.
    module.chooseVideo(false, 60, chosen);
    answer(Activity.RESULT_OK, video);
    // Resolving with a map shows the thumbnail is ready, which a later upload needs.
    assertTrue(await(chosen) instanceof ReadableMap);
  }

  /** Whether this process holds the file open. */
  private static boolean isOpen(Path file) throws IOException {
    // Reads this process's open descriptors through /proc/self/fd, which exists only on Linux.
    try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
      return descriptors.anyMatch(fd -> {
        try {
          return Files.readSymbolicLink(fd).equals(file);
        } catch (IOException e) {
          // A descriptor that closes during the listing, or is not a link, counts as not this
          // file.
          return false;
        }
      });
    }
  }

  /** Moves the main looper while the module works on its threads, until the promise settles. */
  private static Object await(RecordingPromise promise) throws InterruptedException {
    // The 60 s limit is wall-clock time. Each round advances the paused main looper by 20 ms so
    // main-thread posts run, then sleeps 10 ms so worker threads can progress.
    long end = System.currentTimeMillis() + 60_000;
    while (!promise.settled && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(10);
    }
    // If the promise never settled, its own text becomes the failure message.
    assertTrue(promise.toString(), promise.settled);
    return promise.value;
  }

  private static boolean isPng(byte[] bytes) {
    // Checks the first four bytes of the PNG signature and that more than the eight signature
    // bytes exist.
    return bytes.length > 8 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
  }
}
