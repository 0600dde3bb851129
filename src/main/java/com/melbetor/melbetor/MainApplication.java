/*
 * Gives React Native the host it runs on. There are two hosts. The classic one turns on developer
 * support only in debug builds, loads the JS entry module "index", and adds the app's two own
 * packages after the autolinked ones. The new-architecture one is used instead when the build flag
 * is set. Both hosts are built with the application object, and getReactNativeHost picks one on
 * each call.
 */
package com.melbetor.melbetor;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.melbetor.melbetor.locationtracker.LocationTrackerPackage;
import com.melbetor.melbetor.newarchitecture.MainApplicationReactNativeHost;

import java.util.List;

/**
 * Hosts React Native. The autolinked packages come with the app's own, which register its native
 * modules; the new-architecture host serves instead when IS_NEW_ARCHITECTURE_ENABLED is set.
 */
public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // The app's packages are appended to the autolinked list, so their modules are registered
      // alongside those and the autolinked ones come first in the list.
      List<ReactPackage> packages = new PackageList(this).getPackages();
      packages.add(new OptimoPackage());
      packages.add(new LocationTrackerPackage());
      return packages;
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  private final ReactNativeHost mNewArchitectureNativeHost = new MainApplicationReactNativeHost(this);

  @Override
  public ReactNativeHost getReactNativeHost() {
    // Both hosts always exist, but callers only ever reach the one the flag selects.
    return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED ? mNewArchitectureNativeHost : mReactNativeHost;
  }
}
