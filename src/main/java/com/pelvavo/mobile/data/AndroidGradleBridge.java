/*
 * Builds a Gradle project with an on-device Android toolchain and returns the build output file,
 * installing the toolchain first when it is not ready. Progress from activation, from the Gradle
 * run and from its stage-only callback all goes through one ProgressReporter. That reporter clamps
 * each fraction to 0..1 and never lets it go down before passing it to the caller's listener.
 */
package com.pelvavo.mobile.data;

import android.content.Context;

import com.calnevia.runtime.gradle.AndroidBuildEnvironmentActivator;
import com.calnevia.runtime.gradle.BuildEnvironment;
import com.calnevia.runtime.gradle.GradleBuildRunner;

import java.io.File;

import kotlin.Unit;

public final class AndroidGradleBridge {
  private AndroidGradleBridge() {}

  public static File build(Context context, File projectDirectory, ProgressListener progressListener) {
    Context app = context.getApplicationContext();
    BuildEnvironment environment = new BuildEnvironment(app);
    ProgressReporter reporter = new ProgressReporter(progressListener);
    // Activation maps to 2%..20% of the overall progress, the Gradle build to 22%..95%.
    if (!environment.isReady()) {
      new AndroidBuildEnvironmentActivator(app).install(progress -> {
        // The activation fraction is clamped before scaling, so a reported 0.5 maps to 0.02 + 0.5
        // × 0.18 = 0.11.
        float fraction = Math.max(0f, Math.min(1f, progress.getFraction()));
        reporter.report(0.02f + fraction * 0.18f, progress.getStage());
        return Unit.INSTANCE;
      });
    }
    // This is checked again after installing, because install can return without leaving the
    // environment ready; in that case the build is never started.
    if (!environment.isReady()) throw new IllegalStateException("Android Gradle 构建工具链未完成激活");
    GradleBuildRunner.Result result = new GradleBuildRunner(environment).build(
      projectDirectory,
      new GradleBuildRunner.Options("debug", false, true, 2, 1536),
      (fraction, stage) -> {
        reporter.report(0.22f + Math.max(0f, Math.min(1f, fraction)) * 0.73f, stage);
        return Unit.INSTANCE;
      },
      stage -> {
        // Stage-only updates report a fixed 62%. Because the reporter never goes backwards, this
        // raises progress only while Gradle is below 62%; otherwise it just updates the stage
        // text.
        reporter.report(0.62f, stage);
        return Unit.INSTANCE;
      }
    );
    // The final 100% is reported only when build returns normally; an exception from the build
    // skips it.
    reporter.report(1f, "Gradle 构建完成");
    return result.getOutput();
  }

  public interface ProgressListener {
    void onProgress(float fraction, String stage);
  }

  /** Forwards progress to the listener, never letting the reported fraction go backwards. */
  private static final class ProgressReporter {
    private final ProgressListener listener;
    private float lastFraction;

    ProgressReporter(ProgressListener listener) {
      this.listener = listener;
    }

    synchronized void report(float fraction, String stage) {
      // After a report of 0.40, a later report of 0.30 still forwards 0.40 with the new stage. The
      // method is synchronized so concurrent callbacks read and update lastFraction one at a time.
      lastFraction = Math.max(lastFraction, Math.max(0f, Math.min(1f, fraction)));
      listener.onProgress(lastFraction, stage);
    }
  }
}
