/*
 * Passes the context and package list straight to ReactPackageTurboModuleManagerDelegate, which
 * does the module lookup. The nested Builder is the factory hook the base builder calls to make
 * this subclass. Because the constructor is protected, code outside this package gets instances
 * only through the Builder or a subclass.
 */
package com.melbetor.melbetor.newarchitecture.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * TurboModule manager delegate for the new architecture. It serves the TurboModules of the given
 * React packages.
 */
public class MainApplicationTurboModuleManagerDelegate extends ReactPackageTurboModuleManagerDelegate {
  protected MainApplicationTurboModuleManagerDelegate(
      ReactApplicationContext reactApplicationContext, List<ReactPackage> packages) {
    super(reactApplicationContext, packages);
  }

  public static class Builder extends ReactPackageTurboModuleManagerDelegate.Builder {
    @Override
    protected MainApplicationTurboModuleManagerDelegate build(
        ReactApplicationContext context, List<ReactPackage> packages) {
      return new MainApplicationTurboModuleManagerDelegate(context, packages);
    }
  }
}
