/*
 * Gives callers a read of the on-device build environment and a way to install it, both going
 * through the application context. inspect creates a fresh BuildEnvironment and stores its
 * readiness flag, directories, aapt2 file and process environment in a Snapshot with final fields,
 * so the result reflects the state at the time of the call. The map is stored as returned. Both
 * install overloads run the same activator: one passes a Kotlin callback through unchanged, the
 * other adapts it to a plain Java listener.
 */
package com.pelvavo.mobile.data;

import android.content.Context;

import com.calnevia.runtime.gradle.AndroidBuildEnvironmentActivator;
import com.calnevia.runtime.gradle.AndroidEnvironmentActivationProgress;
import com.calnevia.runtime.gradle.BuildEnvironment;

import java.io.File;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BuildEnvironmentAccess {
  private BuildEnvironmentAccess() {}

  public static Snapshot inspect(Context context) {
    BuildEnvironment environment = new BuildEnvironment(context.getApplicationContext());
    return new Snapshot(environment.isReady(), environment.getRoot(), environment.getHome(), environment.getPrefix(),
      environment.getSdk(), environment.getJavaHome(), environment.aapt2(), environment.getGradleHome(),
      environment.getGradleUserHome(), environment.processEnvironment());
  }

  /**
   * Callers receive the activator's progress objects directly, and the callback must return Unit.
   */
  public static void install(Context context, Function1<? super AndroidEnvironmentActivationProgress, Unit> callback) {
    new AndroidBuildEnvironmentActivator(context.getApplicationContext()).install(callback);
  }

  public static void install(Context context, ProgressListener listener) {
    new AndroidBuildEnvironmentActivator(context.getApplicationContext()).install(progress -> {
      // A null detail becomes an empty string, so listeners never receive a null detail. The
      // fraction is forwarded as is, without the clamping AndroidGradleBridge applies.
      listener.onProgress(progress.getFraction(), progress.getStage(),
        progress.getDetail() == null ? "" : progress.getDetail());
      return Unit.INSTANCE;
    });
  }

  public interface ProgressListener { void onProgress(float fraction, String stage, String detail); }

  public static final class Snapshot {
    public final boolean ready;
    public final File root, home, prefix, sdk, javaHome, aapt2, gradleHome, gradleUserHome;
    public final Map<String, String> processEnvironment;

    /**
     * The constructor is private, so snapshots are created only by inspect.
     */
    private Snapshot(boolean ready, File root, File home, File prefix, File sdk, File javaHome,
                     File aapt2, File gradleHome, File gradleUserHome,
                     Map<String, String> processEnvironment) {
      this.ready = ready;
      this.root = root;
      this.home = home;
      this.prefix = prefix;
      this.sdk = sdk;
      this.javaHome = javaHome;
      this.aapt2 = aapt2;
      this.gradleHome = gradleHome;
      this.gradleUserHome = gradleUserHome;
      this.processEnvironment = processEnvironment;
    }
  }
}
