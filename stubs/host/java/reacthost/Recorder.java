/*
 * React Native host stand-in (test and example class path only): a Promise and a Callback that record what a
 * module hands back to JavaScript.
 */
package reacthost;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import java.util.Arrays;
import java.util.List;

public final class Recorder {
  private Recorder() {}

  public static class RecordingPromise implements Promise {
    public boolean settled;
    public Object value;
    public String code;
    public String message;
    public Throwable error;

    @Override public void resolve(Object value) { settled = true; this.value = value; }

    @Override public void reject(String code, String message) { reject(code, message, null, null); }

    @Override public void reject(String code, Throwable error) { reject(code, null, error, null); }

    @Override public void reject(String code, String message, Throwable error) { reject(code, message, error, null); }

    @Override public void reject(Throwable error) { reject(null, null, error, null); }

    @Override public void reject(Throwable error, WritableMap userInfo) { reject(null, null, error, userInfo); }

    @Override public void reject(String code, WritableMap userInfo) { reject(code, null, null, userInfo); }

    @Override public void reject(String code, Throwable error, WritableMap userInfo) { reject(code, null, error, userInfo); }

    @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message, null, userInfo); }

    /**
     * userInfo is dropped in this stub; React Native's own promise hands it to JavaScript with the
     * rejection.
     */
    @Override public void reject(String code, String message, Throwable error, WritableMap userInfo) {
      settled = true;
      this.code = code;
      this.message = message != null ? message : error != null ? error.getMessage() : null;
      this.error = error;
    }

    @Override public void reject(String message) { reject(null, message, null, null); }

    @Override
    public String toString() {
      if (!settled) return "pending";
      return code == null && message == null && error == null ? "resolve(" + value + ")" : "reject(" + code + ", " + message + ")";
    }
  }

  public static class RecordingCallback implements Callback {
    public List<Object> args;

    /**
     * Each call overwrites args, so only the last call is kept; a bridge callback throws on a
     * second call.
     */
    @Override public void invoke(Object... args) { this.args = Arrays.asList(args); }

    @Override
    public String toString() {
      return args == null ? "not called" : "callback" + args;
    }
  }
}
