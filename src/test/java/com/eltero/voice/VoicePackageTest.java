/*
 * Robolectric tests for the speech module from VoicePackage, driven through the platform's
 * SpeechRecognizer as Robolectric records it. The first test starts recognition with options,
 * checks the intent the recognizer got, fires recognizer callbacks and reads the events they
 * become, then stops, cancels and destroys. The second checks that availability and the service
 * list come from the installed recognition services.
 */
package com.eltero.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import reacthost.HostContext;
import reacthost.Recorder.RecordingCallback;
import reacthost.Recorder.RecordingPromise;

@RunWith(RobolectricTestRunner.class)
public class VoicePackageTest {
  private final HostContext host = new HostContext(RuntimeEnvironment.getApplication());
  private final NativeVoiceAndroidSpec module = (NativeVoiceAndroidSpec) new VoicePackage().getModule("Voice", host);

  /**
   * Calls the method with a recording callback, then runs 10 ms of main-looper work so that
   * answers posted there arrive; returns the arguments the callback received.
   */
  private static List<Object> run(java.util.function.Consumer<RecordingCallback> call) {
    RecordingCallback callback = new RecordingCallback();
    call.accept(callback);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    return callback.args;
  }

  private ReadableMap last(String event) {
    List<HostContext.Event> events = host.eventsNamed(event);
    return (ReadableMap) events.get(events.size() - 1).args.get(1);
  }

  /**
   * Builds the Bundle a recognizer hands to its results callbacks, with the texts under
   * RESULTS_RECOGNITION.
   */
  private static Bundle texts(String... texts) {
    Bundle bundle = new Bundle();
    bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(texts)));
    return bundle;
  }

  @Test
  public void startListensWithTheOptionsAndRecognitionCallbacksBecomeEvents() {
    // The option keys are RecognizerIntent extra names, and the checks below show that they reach
    // the recognizer intent with their values.
    JavaOnlyMap opts = JavaOnlyMap.of(RecognizerIntent.EXTRA_MAX_RESULTS, 3, RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    // Starting reports a single false to the callback, as stop, cancel and destroy do below.
    assertEquals(List.of(false), run(callback -> module.startSpeech("ja-JP", opts, callback)));
    assertEquals(List.of(true), run(module::isRecognizing));
    ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    Intent intent = recognizer.getLastRecognizerIntent();
    assertEquals("ja-JP", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    // The free-form language model is set even though opts doesn't name one.
    assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
    assertEquals(3, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
    assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));

    recognizer.triggerOnRmsChanged(4.5f);
    recognizer.triggerOnPartialResults(texts("おは"));
    recognizer.triggerOnEndOfSpeech();
    // Each recognizer callback becomes an event whose payload map carries the data under value.
    recognizer.triggerOnResults(texts("おはよう", "おはよー"));
    assertEquals(4.5, last("onSpeechVolumeChanged").getDouble("value"), 0.001);
    assertEquals("おは", last("onSpeechPartialResults").getArray("value").getString(0));
    assertEquals(1, host.eventsNamed("onSpeechEnd").size());
    ReadableArray results = last("onSpeechResults").getArray("value");
    assertEquals(2, results.size());
    assertEquals("おはよう", results.getString(0));
    // Final results end recognition, so isRecognizing turns false without any stop call.
    assertEquals(List.of(false), run(module::isRecognizing));

    run(callback -> module.startSpeech("ja-JP", new JavaOnlyMap(), callback));
    // The error goes through the recognizer captured at the first start.
    recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    ReadableMap error = last("onSpeechError").getMap("error");
    // ERROR_NO_MATCH is 7; the module sends the code as a string and puts it in front of the
    // message, as in 7/No match.
    assertEquals("7", error.getString("code"));
    assertEquals("7/No match", error.getString("message"));

    assertEquals(List.of(false), run(module::stopSpeech));
    assertEquals(List.of(false), run(module::cancelSpeech));
    assertEquals(List.of(false), run(module::destroySpeech));
    assertTrue(recognizer.isDestroyed());
  }

  @Test
  public void availabilityAndServicesComeFromThePackageManager() {
    // No recognition service is installed yet, so speech isn't available.
    assertEquals(List.of(false), run(module::isSpeechAvailable));
    ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
    shadowOf(host.getPackageManager()).addServiceIfNotPresent(service);
    // A service counts once it answers the RecognitionService interface action, and the list gives
    // its package name.
    shadowOf(host.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    assertEquals(List.of(true), run(module::isSpeechAvailable));
    RecordingPromise promise = new RecordingPromise();
    module.getSpeechRecognitionServices(promise);
    assertEquals("com.example.speech", ((ReadableArray) promise.value).getString(0));
  }
}
