/*
 * Runs one browser sign-in session at a time for React Native. open checks an HTTPS auth URL and a
 * callback URL, saves the promise and the expected callback, and launches a Custom Tab. The
 * session ends in one of four ways: a matching callback intent in onNewIntent resolves it with the
 * full callback URL; cancel or invalidate rejects it; or, after the host resumes, a timer rejects
 * it as a user cancel. pendingPromise, expectedCallback and delayedCancel are shared state,
 * changed inside runOnUiThread blocks or main-looper callbacks, and cleanupPendingState always
 * clears all three together.
 */
package com.evrovel.securewebauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.module.annotations.ReactModule;

import java.util.Locale;

@ReactModule(name = EvroVelSecureWebAuthModule.NAME)
public final class EvroVelSecureWebAuthModule
  extends ReactContextBaseJavaModule
  implements ActivityEventListener, LifecycleEventListener {

  public static final String NAME = "EvroVelSecureWebAuth";

  // Grace window after onHostResume() before treating a still-pending promise as a
  // user dismissal.
  private static final long CANCEL_FALLBACK_GRACE_MS = 2000;

  /**
   * Error codes passed as the first argument of Promise.reject; openOnMain picks
   * E_UNSUPPORTED_CALLBACK over E_INVALID_URL only when the validate message starts with
   * "Unsupported".
   */
  private static final String E_INVALID_URL = "E_INVALID_URL";
  private static final String E_UNSUPPORTED_CALLBACK = "E_UNSUPPORTED_CALLBACK";
  private static final String E_NO_ACTIVITY = "E_NO_ACTIVITY";
  private static final String E_START_FAILED = "E_START_FAILED";
  private static final String E_AUTH_IN_PROGRESS = "E_AUTH_IN_PROGRESS";
  private static final String E_CALLBACK_MISMATCH = "E_CALLBACK_MISMATCH";
  private static final String E_USER_CANCEL = "E_USER_CANCEL";

  private final ReactApplicationContext reactContext;
  /**
   * Posts the delayed cancel on the main looper, so it runs on the same thread as every other
   * change to the session fields.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Non-null means a session is active; openOnMain rejects further calls with E_AUTH_IN_PROGRESS
   * until this is cleared.
   */
  private Promise pendingPromise;
  private Uri expectedCallback;
  /**
   * Kept so the pending timer can be removed when the session ends or the timer is rescheduled.
   */
  private Runnable delayedCancel;

  public EvroVelSecureWebAuthModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // These registrations deliver onNewIntent and onHostResume, and invalidate removes them.
    reactContext.addActivityEventListener(this);
    reactContext.addLifecycleEventListener(this);
  }

  @NonNull
  @Override
  public String getName() {
    return NAME;
  }

  /*
    Opens the authentication URL in a Chrome Custom Tab. The promise resolves with the
    callback URL once a matching intent arrives via onNewIntent().
   */
  @ReactMethod
  public void open(@NonNull String authUrl,
                   @NonNull String expectedCallback,
                   boolean promptSsoAccountSelection,
                   @NonNull Promise promise) {
    // Moving to the UI thread makes the check and set of pendingPromise in openOnMain run on the
    // same thread as the callbacks that clear it.
    UiThreadUtil.runOnUiThread(() -> openOnMain(authUrl, expectedCallback, promise));
  }

  private void openOnMain(@NonNull String authUrl,
                          @NonNull String expectedCallback,
                          @NonNull Promise promise) {
    if (pendingPromise != null) {
      promise.reject(E_AUTH_IN_PROGRESS, "A secure web authentication session is already active.");
      return;
    }

    final Uri authUri;
    final Uri callbackUri;
    try {
      authUri = Uri.parse(authUrl);
      callbackUri = Uri.parse(expectedCallback);
    } catch (Throwable throwable) {
      promise.reject(E_INVALID_URL, "Authentication or callback URL is invalid.", throwable);
      return;
    }

    String error = validate(authUri, callbackUri);
    if (error != null) {
      // For example, an http callback gives "Unsupported callback: plain HTTP..." and so
      // E_UNSUPPORTED_CALLBACK, while a callback with no scheme gives "Callback URL is invalid."
      // and so E_INVALID_URL.
      String code = error.startsWith("Unsupported") ? E_UNSUPPORTED_CALLBACK : E_INVALID_URL;
      promise.reject(code, error);
      return;
    }

    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject(E_NO_ACTIVITY, "There is no current React Native Activity to launch Chrome Custom Tabs from.");
      return;
    }

    // State is saved before the launch so that a callback arriving afterwards finds a session. If
    // the launch throws, rejectAndClear undoes this so later opens are not blocked.
    pendingPromise = promise;
    this.expectedCallback = callbackUri;
    Log.i(NAME, "Launching Custom Tab authUri=" + authUri
      + " expectedCallback=" + callbackUri
      + " expectedCallbackScheme=" + callbackUri.getScheme()
      + " expectedCallbackHost=" + callbackUri.getHost()
      + " expectedCallbackPath=" + normalizedPath(callbackUri));

    try {
      // Returning from launchUrl does not mean sign-in finished; the result arrives later through
      // onNewIntent or the delayed cancel.
      new CustomTabsIntent.Builder().build().launchUrl(activity, authUri);
      Log.i(NAME, "Custom Tab launchUrl() call completed without exception");
    } catch (Throwable throwable) {
      Log.e(NAME, "Custom Tab launchUrl() threw", throwable);
      rejectAndClear(E_START_FAILED, "Could not launch Chrome Custom Tabs.", throwable);
    }
  }

  @ReactMethod
  public void cancel(@NonNull Promise promise) {
    UiThreadUtil.runOnUiThread(() -> {
      // With no active session the call resolves false and changes nothing.
      Promise p = pendingPromise;
      if (p == null) {
        promise.resolve(false);
        return;
      }
      // State is cleared before rejecting, which also removes any scheduled delayed cancel, so the
      // promise is never settled twice.
      cleanupPendingState();
      p.reject(E_USER_CANCEL, "Authentication was canceled programmatically.");
      // Bring the app's Activity back on top of the Custom Tab.
      Activity activity = getCurrentActivity();
      if (activity != null) {
        try {
          // CLEAR_TOP with SINGLE_TOP brings the existing Activity instance forward. This intent
          // has no data, so onNewIntent returns early for it.
          Intent intent = new Intent(activity, activity.getClass());
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          activity.startActivity(intent);
        } catch (Throwable ignored) {
        }
      }
      // Resolves true only after the pending session has been rejected.
      promise.resolve(true);
    });
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean isSupported(@NonNull String url) {
    try {
      Uri uri = Uri.parse(url);
      if (uri == null || uri.getScheme() == null || uri.getScheme().isEmpty()) return false;
      if ("http".equalsIgnoreCase(uri.getScheme())) return false;
      if (isHttps(uri)) {
        return uri.getHost() != null && !uri.getHost().isEmpty() && hasSupportedHttpsPort(uri);
      }
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  @Override
  public void onHostResume() {
    // Resume happens both when the callback brings the app back and when the user closes the tab.
    // The timer therefore gives a matching onNewIntent CANCEL_FALLBACK_GRACE_MS (2000 ms) to clear
    // the session first.
    Log.i(NAME, "onHostResume() hasPendingPromise=" + (pendingPromise != null));
    if (pendingPromise != null) {
      scheduleDelayedCancel();
    }
  }

  @Override
  public void onHostPause() {}

  @Override
  public void onHostDestroy() {}

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

  /**
   * Receives the callback intent delivered to the existing Activity and resolves the pending
   * session if it matches the expected callback.
   */
  @Override
  public void onNewIntent(@Nullable Intent intent) {
    // A null intent or an intent without a data URI is ignored and leaves any session pending.
    Uri data = intent == null ? null : intent.getData();
    Log.i(NAME, "onNewIntent() called"
      + " hasData=" + (data != null)
      + " scheme=" + (data == null ? null : data.getScheme())
      + " host=" + (data == null ? null : data.getHost())
      + " path=" + (data == null ? null : normalizedPath(data)));
    if (data == null) {
      return;
    }
    UiThreadUtil.runOnUiThread(() -> {
      if (pendingPromise == null || expectedCallback == null) {
        Log.w(NAME, "onNewIntent() ignored: no pending auth session"
          + " hasPendingPromise=" + (pendingPromise != null)
          + " hasExpectedCallback=" + (expectedCallback != null));
        return;
      }
      // After a mismatch the session stays open, so a scheduled delayed cancel can still end it.
      boolean matches = matchesExpected(data, expectedCallback);
      Log.i(NAME, "onNewIntent() checking match"
        + " actualScheme=" + data.getScheme()
        + " actualHost=" + data.getHost()
        + " actualPath=" + normalizedPath(data)
        + " expected=" + expectedCallback
        + " matches=" + matches);
      if (matches) {
        resolveCallback(data);
      } else {
        Log.e(NAME, "onNewIntent() callback did not match expected; leaving session pending");
        // Keep the session alive so the legitimate callback can still resolve.
      }
    });
  }

  @Override
  public void invalidate() {
    // Listeners are removed right away. Any pending promise is rejected later, on the UI thread,
    // together with the other state changes.
    reactContext.removeActivityEventListener(this);
    reactContext.removeLifecycleEventListener(this);
    UiThreadUtil.runOnUiThread(() -> {
      Promise p = pendingPromise;
      if (p != null) {
        cleanupPendingState();
        p.reject(E_USER_CANCEL, "React Native invalidated the authentication session.");
      } else {
        cleanupPendingState();
      }
    });
    super.invalidate();
  }

  /**
   * Schedules a deferred user-cancel rejection on the main thread. The runnable acts only if
   * pendingPromise is still set when it fires; if resolveCallback has already cleared it,
   * the runnable is a no-op.
   */
  private void scheduleDelayedCancel() {
    // Removing the earlier timer first means repeated resumes restart the 2000 ms window instead
    // of stacking several rejections.
    cancelDelayedCancel();
    delayedCancel = () -> {
      if (pendingPromise != null) {
        Log.w(NAME, "Delayed-cancel firing: no matching onNewIntent arrived before app resumed; treating as user cancel");
        rejectAndClear(E_USER_CANCEL, "Authentication was canceled by the user.", null);
      }
    };
    mainHandler.postDelayed(delayedCancel, CANCEL_FALLBACK_GRACE_MS);
  }

  private void resolveCallback(@NonNull Uri callbackUri) {
    if (pendingPromise == null || expectedCallback == null) return;
    if (!matchesExpected(callbackUri, expectedCallback)) {
      rejectAndClear(E_CALLBACK_MISMATCH, "The returned callback URL does not match the expected callback.", null);
      return;
    }
    // The promise is copied out because cleanupPendingState sets the field to null and removes the
    // timer.
    Promise p = pendingPromise;
    cleanupPendingState();
    p.resolve(callbackUri.toString());
  }

  private void rejectAndClear(@NonNull String code, @NonNull String message, @Nullable Throwable throwable) {
    Promise p = pendingPromise;
    // Even with no promise, cleanup still runs, so a stray timer or callback is dropped.
    if (p == null) {
      cleanupPendingState();
      return;
    }
    cleanupPendingState();
    if (throwable != null) {
      p.reject(code, message, throwable);
    } else {
      p.reject(code, message);
    }
  }

  private void cleanupPendingState() {
    cancelDelayedCancel();
    pendingPromise = null;
    expectedCallback = null;
  }

  private void cancelDelayedCancel() {
    if (delayedCancel != null) {
      mainHandler.removeCallbacks(delayedCancel);
      delayedCancel = null;
    }
  }

  private static String validate(@Nullable Uri authUri, @Nullable Uri callbackUri) {
    if (authUri == null || authUri.getScheme() == null || authUri.getHost() == null || !"https".equalsIgnoreCase(authUri.getScheme())) {
      return "Authentication URL must be an absolute HTTPS URL.";
    }
    if (callbackUri == null || callbackUri.getScheme() == null || callbackUri.getScheme().isEmpty()) {
      return "Callback URL is invalid.";
    }
    if ("http".equalsIgnoreCase(callbackUri.getScheme())) {
      return "Unsupported callback: plain HTTP callbacks are not allowed.";
    }
    // Callbacks with a custom scheme skip the host and port checks; only https callbacks are held
    // to them.
    if (isHttps(callbackUri)) {
      if (callbackUri.getHost() == null || callbackUri.getHost().isEmpty()) {
        return "Callback HTTPS URL must include a host.";
      }
      if (!hasSupportedHttpsPort(callbackUri)) {
        return "Unsupported callback: HTTPS callback URLs with a non-default port are not supported.";
      }
    }
    return null;
  }

  private static boolean isHttps(@Nullable Uri uri) {
    return uri != null && "https".equalsIgnoreCase(uri.getScheme());
  }

  private static boolean hasSupportedHttpsPort(@NonNull Uri uri) {
    int p = uri.getPort();
    return p == -1 || p == 443;
  }

  private static String normalizedPath(@NonNull Uri uri) {
    String p = uri.getPath();
    return p == null || p.isEmpty() ? "/" : p;
  }

  private static boolean matchesExpected(@Nullable Uri actual, @Nullable Uri expected) {
    if (actual == null || expected == null) return false;
    String as = lower(actual.getScheme());
    String es = lower(expected.getScheme());
    if (!as.equals(es)) return false;
    String ap = normalizedPath(actual);
    String ep = normalizedPath(expected);
    if ("https".equals(es)) {
      return lower(actual.getHost()).equals(lower(expected.getHost())) && ap.equals(ep);
    }
    String eh = lower(expected.getHost());
    if (!eh.isEmpty() && !lower(actual.getHost()).equals(eh)) return false;
    return ap.equals(ep);
  }

  private static String lower(@Nullable String s) {
    // Null becomes "", so the comparisons never throw. Locale.ROOT keeps case mapping the same
    // whatever the device locale.
    return s == null ? "" : s.toLowerCase(Locale.ROOT);
  }
}
