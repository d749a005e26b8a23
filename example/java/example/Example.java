/*
 * The example: does the React Native host's part under Robolectric. It registers every package of the project as
 * React Native's package list does, calls each job once with input it makes itself, and prints each call with its
 * result and the events it caused. Run it with: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import com.dranelix.DraneLixPackage;
import com.eltero.voice.VoicePackage;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.obbelio.AzureUploader.AzureUploader;
import com.obbelio.AzureUploader.IAzureUploaderListener;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import reacthost.AzuriteBackend;
import reacthost.VideoProvider;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.ViewGroup;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.norronex.leyserkids.faceCamera.FaceCameraView;
import com.norronex.leyserkids.faceCamera.FacePictures;
import java.io.File;
import android.content.Intent;
import android.os.Looper;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;
import com.lorvolix.LorvoLixPackage;
import com.melbenex.reactnativewheelpickerfeedback.ReactNativeWheelPickerFeedbackPackage;
import com.norronex.leyser.badge.BadgeTurboPackage;
import com.norronex.leyserkids.faceCamera.FaceCameraPackage;
import com.norronex.leyserkids.foregroundService.ForegroundServicePackage;
import com.obbelio.TransferPackage;
import com.telvetor.TelveTorPackage;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import reacthost.HostContext;
import reacthost.StandInCamera;
import reacthost.Recorder.RecordingCallback;
import reacthost.Recorder.RecordingPromise;

/**
 * Each test run builds one HostContext on the Robolectric application and fills two name-keyed
 * registries from the packages; every later step looks modules and view managers up there by name
 * and judges a call by the entries it adds to host.events.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
  private final Application application = RuntimeEnvironment.getApplication();
  private final HostContext host = new HostContext(application);
  /**
   * LinkedHashMap keeps registration order, so the printed key sets follow the package list; a
   * package reporting a name already in use replaces the earlier entry.
   */
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();

  /**
   * BaseReactPackage instances are asked for a module by each name their module-info map lists,
   * while other packages build their modules and view managers directly; only that second path
   * fills viewManagers, so a BaseReactPackage adds no view managers here.
   */
  private void register(List<ReactPackage> packages) {
    for (ReactPackage reactPackage : packages) {
      if (reactPackage instanceof BaseReactPackage) {
        BaseReactPackage turboPackage = (BaseReactPackage) reactPackage;
        for (String name : turboPackage.getReactModuleInfoProvider().getReactModuleInfos().keySet()) {
          modules.put(name, turboPackage.getModule(name, host));
        }
      } else {
        for (NativeModule module : reactPackage.createNativeModules(host)) modules.put(module.getName(), module);
        for (ViewManager manager : reactPackage.createViewManagers(host)) viewManagers.put(manager.getName(), manager);
      }
    }
    System.out.println("Registered modules: " + modules.keySet() + ", view managers: " + viewManagers.keySet());
  }

  /**
   * Calls a module's method as the bridge would: by name, with the JavaScript arguments, and a recording Promise
   * or Callback in place of JavaScript's; then prints the result and the events the call caused.
   */
  private Object call(String module, String method, Object... args) throws Exception {
    NativeModule target = modules.get(module);
    // Matches on name and arity only: the first public method with this name and at least as many
    // parameters as arguments is taken, and orElseThrow ends the run when there is none.
    Method found = Arrays.stream(target.getClass().getMethods())
        .filter(m -> m.getName().equals(method) && m.getParameterCount() >= args.length).findFirst().orElseThrow();
    // copyOf pads with nulls up to the method's arity, and the padded slots are the ones the
    // bridge would fill itself; e.g. a method taking (String, Promise), called with one string,
    // gets [string, null], and the loop puts a RecordingPromise in the null.
    Object[] full = Arrays.copyOf(args, found.getParameterCount());
    Object answer = null;
    for (int i = args.length; i < full.length; i++) {
      // Any trailing parameter whose type is not named Promise gets a RecordingCallback; answer
      // keeps the last one created, and that is what gets settled, printed and returned.
      full[i] = found.getParameterTypes()[i].getSimpleName().equals("Promise") ? new RecordingPromise() : new RecordingCallback();
      answer = full[i];
    }
    // The event count before the call marks where this call's events start, so printEvents shows
    // only entries added from here on, including those from threads that run during settle.
    int before = host.events.size();
    Object returned = found.invoke(target, full);
    settle(answer);
    System.out.println(module + "." + method + Arrays.toString(args) + " -> " + shorten(answer != null ? answer : returned));
    printEvents(before);
    return answer != null ? answer : returned;
  }

  /** Prints the events from this index on; a run of Progress events prints as its first and last. */
  private void printEvents(int from) {
    List<HostContext.Event> events = new ArrayList<>(host.events.subList(from, host.events.size()));
    for (int i = 0; i < events.size(); i++) {
      int last = i;
      while (last + 1 < events.size() && events.get(i).args.contains("Progress") && events.get(last + 1).args.contains("Progress")) last++;
      System.out.println("    event " + shorten(events.get(i)) + (last > i + 1 ? " ... " + (last - i - 1) + " more ..." : ""));
      if (last > i) System.out.println("    event " + shorten(events.get(last)));
      i = last;
    }
  }

  /** Long lists of numbers (JPEG bytes) print as their length. */
  private static String shorten(Object value) {
    // A bracketed run of 200 or more characters made only of digits, minus signs, dots, commas and
    // spaces is taken as a byte list and replaced by its comma-split count, so a 150-element list
    // prints as "[150 JPEG bytes]"; shorter lists print unchanged.
    Matcher bytes = Pattern.compile("\\[[-0-9., ]{200,}\\]").matcher(String.valueOf(value));
    StringBuilder out = new StringBuilder();
    while (bytes.find()) bytes.appendReplacement(out, "[" + bytes.group().split(",").length + " JPEG bytes]");
    return bytes.appendTail(out).toString();
  }

  /** Lets the main looper and the modules' own threads run until the answer is in, for up to 3 seconds. */
  private static void settle(Object answer) throws InterruptedException {
    settle(answer, 3_000);
  }

  private static void settle(Object answer, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    // The do-while idles the main looper at least once, even with millis of 0, then returns when
    // there is no answer or its text is no longer exactly "pending" or "not called"; otherwise it
    // sleeps 20 ms of real time so module threads can progress, until the deadline.
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (answer == null || !answer.toString().matches("pending|not called")) return;
      Thread.sleep(20);
    } while (System.currentTimeMillis() < end);
  }

  /** Lets the main looper and the modules' own threads run for this many milliseconds. */
  private static void pump(int millis) throws InterruptedException {
    // No early exit: each step idles 20 ms of looper time and sleeps 20 ms of real time, so
    // pump(500) runs 25 steps.
    for (int waited = 0; waited < millis; waited += 20) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
    }
  }

  @Test
  public void run() throws Exception {
    // Every package used below is registered before the first call, since call finds modules only
    // in the registry.
    register(Arrays.asList(new TelveTorPackage(), new ForegroundServicePackage(), new TransferPackage(),
        new FaceCameraPackage(), new BadgeTurboPackage(), new LorvoLixPackage(), new ReactNativeWheelPickerFeedbackPackage(),
        new DraneLixPackage(), new VoicePackage()));

    call("TelveTor", "isBackgroundRestricted");
    call("TelveTor", "getGooglePlayServiceStatus");

    call("ForegroundServiceModule", "start", "Bus 3", "Sharing the bus's location", "leyserkidst://bus/3");
    // getNextStartedService returns the intent start handed to the application; Robolectric
    // records it without running the service, so buildService with create().startCommand(0, 1)
    // runs its onCreate and onStartCommand here, after which the shadow holds the foreground
    // notification.
    Intent started = shadowOf(application).getNextStartedService();
    android.app.Service service = org.robolectric.Robolectric.buildService(
        com.norronex.leyserkids.foregroundService.ForegroundService.class, started).create().startCommand(0, 1).get();
    android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
    System.out.println("    service in the foreground, notification: " + notification.extras.getString("android.title")
        + " / " + notification.extras.getString("android.text") + ", tap opens "
        + shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    call("ForegroundServiceModule", "stop");
    call("ForegroundServiceModule", "isIgnoringBatteryOptimizations");
    call("ForegroundServiceModule", "getNetworkStatus");

    call("BadgeTurbo", "setBadgeCount", 5.0);
    call("BadgeTurbo", "getBadgeCount");
    call("BadgeTurbo", "isBadgeSupported");
    call("LorvoLix", "lorvoLix");
    System.out.println("ReactNativeWheelPickerFeedback loaded: " + modules.get("ReactNativeWheelPickerFeedback").getName());

    faces();
    transfer();
    orientation();
    voice();
  }

  /** Orientation: the device is Robolectric's display and sensor manager. */
  private void orientation() throws Exception {
    call("DraneLix", "getInterfaceOrientation");
    call("DraneLix", "lockTo", 2.0);
    call("DraneLix", "isLocked");
    call("DraneLix", "getInterfaceOrientation");
    call("DraneLix", "unlock");
    call("DraneLix", "resetSupportedInterfaceOrientations");
    call("DraneLix", "isAutoRotationEnabled");
    // The accelerometer must be added before enableOrientationSensors, because
    // OrientationEventListener picks its sensor when DraneLixModule constructs it there, and
    // without a sensor enable does nothing.
    SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensorManager).addSensor(accelerometer);
    call("DraneLix", "enableOrientationSensors");
    int before = host.events.size();
    // Gravity of -9.8 on x and none on y or z; OrientationEventListener reads it as 90 degrees,
    // which ofDegrees maps to LANDSCAPE_LEFT, number 4.
    shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {-9.8f, 0, 0}).build());
    System.out.println("the accelerometer feels the device turned a quarter clockwise:");
    printEvents(before);
    call("DraneLix", "getDeviceOrientation");
    call("DraneLix", "disableOrientationSensors");
  }

  /** Speech: the recogniser is Robolectric's SpeechRecognizer; a recognition service is installed first. */
  private void voice() throws Exception {
    call("Voice", "isSpeechAvailable");
    ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
    // The service gets an intent filter for RecognitionService.SERVICE_INTERFACE, the intent that
    // isRecognitionAvailable and getSpeechRecognitionServices both query, so the second
    // isSpeechAvailable can answer differently from the first.
    shadowOf(application.getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(application.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    call("Voice", "isSpeechAvailable");
    call("Voice", "getSpeechRecognitionServices");
    call("Voice", "startSpeech", "ja-JP", JavaOnlyMap.of(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true));
    call("Voice", "isRecognizing");
    // This is the recogniser startSpeech created on the main looper; call's settle already ran
    // that posted work, so it exists by now.
    ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    int before = host.events.size();
    Bundle partial = new Bundle();
    partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("おは")));
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("おはよう")));
    // The triggers call VoiceModule's RecognitionListener methods directly: volume, partial text,
    // end of speech, final text, then an error, all printed together below.
    recognizer.triggerOnRmsChanged(3f);
    recognizer.triggerOnPartialResults(partial);
    recognizer.triggerOnEndOfSpeech();
    recognizer.triggerOnResults(results);
    recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    System.out.println("the recogniser hears speech, then reports an error:");
    printEvents(before);
    call("Voice", "stopSpeech");
    call("Voice", "cancelSpeech");
    call("Voice", "destroySpeech");
  }

  /** Hands the picker's or the camera's answer back as React Native routes it, and prints what follows. */
  private void answer(int resultCode, Uri uri) throws InterruptedException {
    // getNextStartedActivityForResult consumes the oldest recorded launch, so each answer pairs
    // with one picker or camera launch in turn.
    ShadowActivity.IntentForResult request = shadowOf(host.getCurrentActivity()).getNextStartedActivityForResult();
    System.out.println("    the activity started " + request.intent + " for request " + request.requestCode
        + "; it answers " + (resultCode == Activity.RESULT_OK ? uri : "RESULT_CANCELED"));
    // The request code goes back unchanged so the module can match it to its launch; on cancel the
    // data Uri is null.
    host.onActivityResult(host.getCurrentActivity(), request.requestCode, resultCode, new Intent().setData(uri));
    // Work that throws on the main looper surfaces here through idling; it is printed instead of
    // ending the run.
    try {
      pump(300);
    } catch (RuntimeException e) {
      System.out.println("    thrown on the main thread: " + e);
    }
    // The latest dialog may be an earlier one already closed, hence the isShowing check before its
    // title and message are read.
    if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      System.out.println("    dialog: " + ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText()
          + " / " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      pump(40);
      System.out.println("    its button reopens the picker; the promise waits");
    }
  }

  private Uri video(String name, String type, long durationMillis) throws Exception {
    // Writes eight bytes to a cache file and passes it, with display name, MIME type and duration
    // in milliseconds, to VideoProvider.serve, whose Uri becomes the picker's answer.
    File file = File.createTempFile("video", ".bin", application.getCacheDir());
    Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
    return VideoProvider.serve(application, file, name, type, durationMillis);
  }

  /** Transfer: picking a video, then uploads to Azurite (start it first: tools/azurite.sh). */
  private void transfer() throws Exception {
    call("Transfer", "initI18n", JavaOnlyMap.of("invalidateVideoAlertTitle", "Please choose again"));
    // Each chooseVideo call is followed by answer, which finds the launch the call recorded; this
    // first pick is cancelled.
    Object promise = call("Transfer", "chooseVideo", true, 30.0);
    answer(Activity.RESULT_CANCELED, null);
    System.out.println("    promise: " + promise);
    promise = call("Transfer", "chooseVideo", false, 60.0);
    // Three answers for one chooseVideo: the second and third only find a request if the module
    // launched the picker again after the one before, so the output shows which picks it accepts.
    answer(Activity.RESULT_OK, video("photo.png", "image/png", 1000));
    answer(Activity.RESULT_OK, video("sports day.mp4", "video/mp4", 95_000));
    answer(Activity.RESULT_OK, video("sports day.mov", "video/quicktime", 42_000));
    settle(promise, 30_000);
    System.out.println("    promise: " + promise);
    AzuriteBackend.createContainer("videos");
    upload("sports-day-720p", 720.0);
    promise = call("Transfer", "chooseVideo", false, 60.0);
    answer(Activity.RESULT_OK, video("class trip.mp4", "video/mp4", 20_000));
    settle(promise, 30_000);
    System.out.println("    promise: " + promise);
    upload("class-trip-480p", 480.0);
    promise = call("Transfer", "chooseVideo", false, 60.0);
    answer(Activity.RESULT_OK, video("sports day.mov", "video/quicktime", 42_000));
    settle(promise, 30_000);
    // Started toward a host at example and cancelled at once, so the printed promise shows how a
    // cancelled transfer settles.
    promise = call("Transfer", "transcodeAndUploadToAzure", "https://example/video", "https://example/image", 720.0);
    call("Transfer", "cancel");
    settle(promise, 10_000);
    System.out.println("    promise: " + promise);

    File file = File.createTempFile("clip", ".mp4", application.getCacheDir());
    // 200,000 zero bytes; the listener counts progress reports and releases the latch on
    // completion.
    Files.write(file.toPath(), new byte[200_000]);
    String url = AzuriteBackend.blobSasUrl("videos", "sports-day.mp4");
    CountDownLatch done = new CountDownLatch(1);
    List<Double> progress = new ArrayList<>();
    new AzureUploader(host).upload(url, file, "sports day.mp4", new IAzureUploaderListener() {
      @Override public void completion(String resultCode, String message) {
        System.out.println("AzureUploader.upload -> " + resultCode + ": " + message + ", progress reports: " + progress.size());
        done.countDown();
      }

      @Override public void progress(double percent) { progress.add(percent); }
    });
    // At most 30 s; the boolean await returns is not checked, so a timeout still goes on to read
    // the blob.
    done.await(30, TimeUnit.SECONDS);
    AzuriteBackend.Blob blob = AzuriteBackend.read(url);
    System.out.println("    in the container: " + blob.bytes.length + " bytes, " + blob.contentType + ", " + blob.contentDisposition);
    String sharded = AzuriteBackend.blobSasUrl("videos", "sharded.mp4");
    // 6 * 1024 * 1024 = 6,291,456 zero bytes, given as a stream; the container's copy is read back
    // to print its length.
    new AzureUploader(host).uploadSharding(sharded, new ByteArrayInputStream(new byte[6 * 1024 * 1024]));
    System.out.println("AzureUploader.uploadSharding -> in the container: " + AzuriteBackend.read(sharded).bytes.length + " bytes");
  }

  /** Transcodes and uploads the chosen video and its thumbnail into the container, and reads both back. */
  private void upload(String name, double height) throws Exception {
    String videoSas = AzuriteBackend.blobSasUrl("videos", name + ".mp4");
    String imageSas = AzuriteBackend.blobSasUrl("videos", name + ".png");
    Object promise = call("Transfer", "transcodeAndUploadToAzure", videoSas, imageSas, height);
    // Taken after call, which already printed what arrived during its own short settle; these are
    // the events raised during the longer wait.
    int before = host.events.size();
    settle(promise, 60_000);
    System.out.println("    promise: " + promise);
    printEvents(before);
    for (String url : new String[] {videoSas, imageSas}) {
      AzuriteBackend.Blob blob = AzuriteBackend.read(url);
      // substring drops the query string, the SAS token, so only the blob's address prints.
      System.out.println("    in the container: " + url.substring(0, url.indexOf('?')) + ": " + blob.bytes.length + " bytes, "
          + blob.contentType + ", " + blob.contentDisposition);
    }
  }

  /** Face detection: a made-up picture with two faces, then the FaceCamera view with made-up frames from the stand-in camera. */
  private void faces() throws Exception {
    // Rects are left, top, right, bottom: a 200x240 face and a 140x140 face inside a 640x480
    // picture.
    Rect first = new Rect(40, 60, 240, 300), second = new Rect(380, 100, 520, 240);
    File picture = FacePictures.saveJpeg(FacePictures.draw(640, 480, true, first, second), new File(application.getCacheDir(), "two-faces.jpg"));
    System.out.println("Made-up picture " + picture.getName() + ": faces at " + first + " and " + second);
    call("FaceDetectionModule", "detectFaceWithImage", "file://" + picture.getAbsolutePath());
    // A bare path with no scheme and no file behind it, so the output shows the module's answer
    // for a missing picture.
    call("FaceDetectionModule", "detectFaceWithImage", "/no/such/picture.jpg");

    ThemedReactContext themed = new ThemedReactContext(host, host.getCurrentActivity());
    JavaOnlyMap props = JavaOnlyMap.of("lensType", "front", "registry", false, "blurryThreshold", 0.8, "compressionQuality", 0.7);
    // Tag 7 is the view's id here and also the key registerView uses, which is how setDetectStatus
    // below reaches this view.
    FaceCameraView view = (FaceCameraView) viewManagers.get("FaceCamera").createView(7, themed, new ReactStylesDiffMap(props), null, null);
    host.registerView(7, view);
    System.out.println("FaceCamera view created with " + props + "; attached to the activity's window, its preview shown:");
    StandInCamera.install(application);
    int before = host.events.size();
    host.getCurrentActivity().setContentView(view, new ViewGroup.LayoutParams(480, 640));
    StandInCamera.showPreview(view);
    pump(500);
    printEvents(before);

    String[] frames = {"a sharp face", "a blurry face", "no face"};
    for (String kind : frames) {
      before = host.events.size();
      // The drawing flag is true only for the sharp frame; "no face" draws an empty Rect array,
      // the other two one face at (80, 180)-(280, 360).
      Bitmap frame = FacePictures.draw(640, 480, kind.contains("sharp"), kind.equals("no face") ? new Rect[0] : new Rect[] {new Rect(80, 180, 280, 360)});
      StandInCamera.push(frame);
      pump(500);
      System.out.println("the camera takes a frame with " + kind + ":");
      printEvents(before);
    }
    // Second argument 0 for view 7; the next frame then counts the events raised while detection
    // is in that state.
    call("FaceCamera", "setDetectStatus", 7, 0);
    before = host.events.size();
    StandInCamera.push(FacePictures.draw(640, 480, true, new Rect(80, 180, 280, 360)));
    pump(500);
    System.out.println("the camera takes a frame with a sharp face while stopped: " + (host.events.size() - before) + " events");
    call("FaceCamera", "setDetectStatus", 0, 1);
    StandInCamera.shutDown(application);
  }
}
