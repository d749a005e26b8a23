/*
 * React Native host stand-in (test and example class path only): React Native's JavaScript engine and bridge can't
 * run here, so this context plays their part for the modules. It is a real BridgeReactContext with a real
 * AppCompatActivity as its current activity and React Native's own queue threads (the UI queue on the main looper);
 * what modules send to JavaScript (device events, view events) is recorded, and UIManagerModule resolves the views
 * registered here by tag.
 */
package reacthost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;
import android.webkit.MimeTypeMap;
import androidx.appcompat.app.AppCompatActivity;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.internal.ChoreographerProvider;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.UIManagerModule;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;

public class HostContext extends BridgeReactContext {
  /** One call from native code into a JavaScript module: the method's name and its arguments. */
  public static final class Event {
    public final String method;
    public final List<Object> args;

    Event(String method, Object[] args) {
      this.method = method;
      this.args = Arrays.asList(args);
    }

    @Override
    public String toString() {
      return method + args;
    }
  }

  public final List<Event> events = Collections.synchronizedList(new ArrayList<>());
  private final Map<Integer, View> views = new HashMap<>();
  private UIManagerModule uiManager;

  public HostContext(Application application) {
    super(application);
    // What ML Kit's init provider (from the merged manifest) does when the app's process starts.
    MlKitContext.initializeIfNeeded(application);
    // React Native's feature flags from Java, as in React Native's own tests: their C++ side can't load here.
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
    // The types a device's MimeTypeMap knows for the files that are uploaded; Robolectric's starts empty.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
    ReactChoreographer.initialize(DisplayFrames::new);
    initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(
        ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); }));
    onHostResume(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
  }

  /**
   * The display's frames for React Native's choreographer: 16 ms apart on the main looper. React Native's UI frame
   * callback repeats on every frame, so frames that came at once would never let the main looper idle; tests move
   * the clock with idleFor.
   */
  private static final class DisplayFrames implements ChoreographerProvider.Choreographer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Choreographer.FrameCallback, Runnable> posted = new HashMap<>();

    @Override
    public void postFrameCallback(Choreographer.FrameCallback callback) {
      Runnable frame = () -> {
        posted.remove(callback);
        callback.doFrame(SystemClock.uptimeMillis() * 1_000_000L);
      };
      posted.put(callback, frame);
      handler.postDelayed(frame, 16);
    }

    @Override
    public void removeFrameCallback(Choreographer.FrameCallback callback) {
      Runnable frame = posted.remove(callback);
      if (frame != null) handler.removeCallbacks(frame);
    }
  }

  /** Events sent under this name, device events (name first) and view events (view id, then name) alike. */
  public List<Event> eventsNamed(String name) {
    List<Event> found = new ArrayList<>();
    synchronized (events) {
      for (Event event : events) {
        if (event.args.contains(name)) found.add(event);
      }
    }
    return found;
  }

  /** Gives the view a tag that UIManagerModule.resolveView answers. */
  public void registerView(int tag, View view) {
    view.setId(tag);
    views.put(tag, view);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      events.add(new Event(method.getName(), args));
      return null;
    });
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
    if (nativeModuleInterface != UIManagerModule.class) return null;
    if (uiManager == null) {
      uiManager = new UIManagerModule(this, Collections.emptyList(), 0) {
        @Override
        public View resolveView(int tag) {
          return views.get(tag);
        }
      };
    }
    return (T) uiManager;
  }

  @Override
  public boolean hasActiveReactInstance() {
    return true;
  }

  @Override
  public boolean hasActiveCatalystInstance() {
    return true;
  }

  @Override
  public void handleException(Exception e) {
    throw new RuntimeException(e);
  }
}
