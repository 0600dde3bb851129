package com.melbetor.melbetor.newarchitecture.components;

import com.facebook.jni.HybridData;
import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.soloader.SoLoader;

/**
 * Class responsible to load the custom components. You can use this class to register your
 * components.
 */
@DoNotStrip
public class MainComponentsRegistry {
  static {
    // Runs once on class load, so the native library is present before initHybrid is first called.
    SoLoader.loadLibrary("fabricjni");
  }

  /**
   * Holds the native peer created by initHybrid. The DoNotStrip annotations keep the
   * JNI-referenced members from being removed by the shrinker.
   */
  @DoNotStrip private final HybridData mHybridData;

  private native HybridData initHybrid(ComponentFactory componentFactory);

  @DoNotStrip
  private MainComponentsRegistry(ComponentFactory componentFactory) {
    mHybridData = initHybrid(componentFactory);
  }

  @DoNotStrip
  public static MainComponentsRegistry register(ComponentFactory componentFactory) {
    // Each call creates a new native registry bound to the given factory.
    return new MainComponentsRegistry(componentFactory);
  }
}
