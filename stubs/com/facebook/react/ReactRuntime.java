/*
 * Stand-in for React Native's runtime (ReactInstanceManager, the bridge and the JS app), whose
 * native half cannot load on a desktop JVM. It does with the app what React Native does: takes the
 * packages of the running MainApplication's reactNativeHost, builds each module by name through
 * its package for a BridgeReactContext and initializes it, makes MainActivity the current activity
 * and hands its resume, pause, new intents and destroy on to that context. MainActivity.onCreate
 * would start the JS engine and load the bundle, so the activity is attached only, and Android's
 * part of its resume and pause is the app's activity lifecycle callbacks. Its JS side records the
 * device events that the modules emit; JsPromise is a JS promise that records how it was settled.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.evrovel.MainActivity;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.MessageQueueThreadSpec;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReactRuntime {
  /** A device event as the JS side received it. */
  public record Event(String name, Object data) {}

  public final List<Event> events = new ArrayList<>();
  public final BridgeReactContext context;
  public final MainActivity activity;
  public final List<ReactPackage> packages;
  private final Map<String, NativeModule> modules = new HashMap<>();

  public ReactRuntime() {
    Application application = RuntimeEnvironment.getApplication();
    packages = ((ReactApplication) application).getReactNativeHost().getPackages();
    context = new BridgeReactContext(application) {
      @Override
      public boolean hasActiveReactInstance() {
        // Always true here, while BridgeReactContext reports an active instance only when a
        // catalyst instance is attached and not destroyed.
        return true;
      }

      // Every call on the returned proxy, whatever its interface or method, is recorded as an
      // event named by its first argument with its second as data; nothing reaches a JS engine.
      @Override
      public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // The one JS module that these modules call is RCTDeviceEventEmitter.emit(name, data).
        return jsInterface.cast(Proxy.newProxyInstance(
          jsInterface.getClassLoader(),
          new Class<?>[] {jsInterface},
          (proxy, method, args) -> events.add(new Event((String) args[0], args[1]))));
      }
    };
    MessageQueueThreadSpec mainThread = MessageQueueThreadSpec.mainThreadSpec();
    context.initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(
      new ReactQueueConfigurationSpec(mainThread, mainThread),
      e -> {
        throw new RuntimeException(e);
      }));
    activity = Robolectric.buildActivity(MainActivity.class).get();
    resume();
  }

  /** Every module name that the host's packages advertise. */
  public List<String> moduleNames() {
    List<String> names = new ArrayList<>();
    for (ReactPackage reactPackage : packages) {
      names.addAll(((BaseReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().keySet());
    }
    return names;
  }

  /** The module that JS asks for by name, built and initialized by its package on first use. */
  public NativeModule module(String name) {
    return modules.computeIfAbsent(name, key -> {
      for (ReactPackage reactPackage : packages) {
        BaseReactPackage base = (BaseReactPackage) reactPackage;
        if (base.getReactModuleInfoProvider().getReactModuleInfos().containsKey(key)) {
          NativeModule module = base.getModule(key, context);
          module.initialize();
          return module;
        }
      }
      return null;
    });
  }

  public void resume() {
    ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResumed");
    context.onHostResume(activity);
  }

  public void pause() {
    ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityPaused");
    context.onHostPause();
  }

  /** An intent that reaches the running MainActivity again, such as a link to its scheme. */
  public void newIntent(Intent intent) {
    context.onNewIntent(activity, intent);
  }

  /** Destroys the activity and the React instance with it. */
  public void destroy() {
    context.onHostDestroy();
    for (NativeModule module : modules.values()) {
      module.invalidate();
    }
  }

  /** A JS promise: records the value it resolved with, or the code and message it was rejected with. */
  public static final class JsPromise implements Promise {
    public boolean settled;
    public Object value;
    public String code;
    public String message;

    @Override
    public void resolve(Object value) {
      settle();
      this.value = value;
    }

    @Override
    public void reject(String code, String message) {
      settle();
      this.code = code;
      this.message = message;
    }

    /** A JS promise settles once: a module that settles one twice is at fault. */
    private void settle() {
      // Throws on a second settle, where React Native's own promise ignores every call after the
      // first.
      if (settled) {
        throw new IllegalStateException("The promise was already settled");
      }
      settled = true;
    }

    @Override
    public void reject(String code, Throwable throwable) {
      reject(code, throwable.getMessage());
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
      reject(code, message);
    }

    @Override
    public void reject(Throwable throwable) {
      reject(null, throwable.getMessage());
    }

    @Override
    public void reject(Throwable throwable, WritableMap userInfo) {
      reject(null, throwable.getMessage());
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
      reject(code, (String) null);
    }

    @Override
    public void reject(String code, Throwable throwable, WritableMap userInfo) {
      reject(code, throwable.getMessage());
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
      reject(code, message);
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
      reject(code, message);
    }

    @Override
    public void reject(String message) {
      reject(null, message);
    }
  }
}
