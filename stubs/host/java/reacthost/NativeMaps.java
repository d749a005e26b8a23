/*
 * React Native host stand-in (test and example class path only): Robolectric shadows in place of React Native's
 * native maps and arrays, whose C++ side can't load here. Only the native methods are replaced: values that are
 * put or pushed are kept in the shadow and handed back through React Native's own import calls, so that
 * Arguments.createMap / createArray and new WritableNativeMap() hold and give back their values.
 */
package reacthost;

import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public final class NativeMaps {
  private NativeMaps() {}

  static ReadableType typeOf(Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Double) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    if (value instanceof ReadableNativeMap) return ReadableType.Map;
    return ReadableType.Array;
  }

  /**
   * An empty staticInit in this stub loads no native library, where React Native's loads its C++
   * bridge before any native map or array is used.
   */
  @Implements(ReactBridge.class)
  public static class ShadowReactBridge {
    @Implementation
    public static void staticInit() {}
  }

  @Implements(NativeMap.class)
  public static class ShadowNativeMap {
    final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Gives Java's map text, such as {a=1.0}, where React Native's native toString gives JSON-like
     * text.
     */
    @Implementation
    public String toString() {
      return values.toString();
    }
  }

  @Implements(ReadableNativeMap.class)
  public static class ShadowReadableNativeMap extends ShadowNativeMap {
    @Implementation
    protected String[] importKeys() {
      return values.keySet().toArray(new String[0]);
    }

    @Implementation
    protected Object[] importValues() {
      return values.values().toArray();
    }

    @Implementation
    protected Object[] importTypes() {
      return values.values().stream().map(NativeMaps::typeOf).toArray();
    }
  }

  @Implements(WritableNativeMap.class)
  public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
    @Implementation
    public void putBoolean(String key, boolean value) { values.put(key, value); }

    @Implementation
    public void putDouble(String key, double value) { values.put(key, value); }

    @Implementation
    public void putInt(String key, int value) { values.put(key, (double) value); }

    @Implementation
    public void putLong(String key, long value) { values.put(key, (double) value); }

    @Implementation
    public void putNull(String key) { values.put(key, null); }

    @Implementation
    public void putString(String key, String value) { values.put(key, value); }

    @Implementation
    protected void putNativeMap(String key, ReadableNativeMap value) { values.put(key, value); }

    @Implementation
    protected void putNativeArray(String key, ReadableNativeArray value) { values.put(key, value); }

    @Implementation
    protected void mergeNativeMap(ReadableNativeMap source) {
      values.putAll(((ShadowNativeMap) Shadow.extract(source)).values);
    }
  }

  @Implements(NativeArray.class)
  public static class ShadowNativeArray {
    final List<Object> items = new ArrayList<>();

    @Implementation
    public String toString() {
      return items.toString();
    }
  }

  @Implements(ReadableNativeArray.class)
  public static class ShadowReadableNativeArray extends ShadowNativeArray {
    @Implementation
    protected Object[] importArray() {
      return items.toArray();
    }

    @Implementation
    protected Object[] importTypeArray() {
      return items.stream().map(NativeMaps::typeOf).toArray();
    }
  }

  @Implements(WritableNativeArray.class)
  public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
    @Implementation
    public void pushNull() { items.add(null); }

    @Implementation
    public void pushBoolean(boolean value) { items.add(value); }

    @Implementation
    public void pushDouble(double value) { items.add(value); }

    @Implementation
    public void pushInt(int value) { items.add((double) value); }

    @Implementation
    public void pushLong(long value) { items.add((double) value); }

    @Implementation
    public void pushString(String value) { items.add(value); }

    @Implementation
    protected void pushNativeArray(ReadableNativeArray value) { items.add(value); }

    @Implementation
    protected void pushNativeMap(ReadableNativeMap value) { items.add(value); }
  }
}
