/*
 * Sets up the React Native host for the new architecture. Developer support follows the debug
 * flag, packages come from the generated PackageList, and "index" is the JavaScript entry module.
 * The host also supplies a TurboModule delegate builder and a JSI module package with a single
 * spec that builds the Fabric UIManager. That spec registers the core components first, then the
 * app's components, then wraps the view managers from the host's ReactInstanceManager.
 */
package com.melbetor.melbetor.newarchitecture;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.FabricJSIModuleProvider;
import com.facebook.react.fabric.ReactNativeConfig;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.melbetor.melbetor.BuildConfig;
import com.melbetor.melbetor.newarchitecture.components.MainComponentsRegistry;
import com.melbetor.melbetor.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;

import java.util.ArrayList;
import java.util.List;

public class MainApplicationReactNativeHost extends ReactNativeHost {
  public MainApplicationReactNativeHost(Application application) {
    super(application);
  }

  @Override
  public boolean getUseDeveloperSupport() {
    // Developer support is on in debug builds and off in release builds.
    return BuildConfig.DEBUG;
  }

  @Override
  protected List<ReactPackage> getPackages() {
    @SuppressWarnings("UnnecessaryLocalVariable")
    List<ReactPackage> packages = new PackageList(this).getPackages();
    return packages;
  }

  @Override
  protected String getJSMainModuleName() {
    return "index";
  }

  @Override
  protected ReactPackageTurboModuleManagerDelegate.Builder getReactPackageTurboModuleManagerDelegateBuilder() {
    // Supplies the builder that the base host uses to create the TurboModule manager delegate for
    // this app.
    return new MainApplicationTurboModuleManagerDelegate.Builder();
  }

  @Override
  protected JSIModulePackage getJSIModulePackage() {
    return new JSIModulePackage() {
      @Override
      public List<JSIModuleSpec> getJSIModules(
        final ReactApplicationContext reactApplicationContext,
        final JavaScriptContextHolder jsContext) {
        final List<JSIModuleSpec> specs = new ArrayList<>();

        // The spec is a local class so getJSIModuleProvider can use the reactApplicationContext
        // captured from getJSIModules.
        class UIManagerModuleSpec implements JSIModuleSpec<UIManager> {
          @Override
          public JSIModuleType getJSIModuleType() {
            return JSIModuleType.UIManager;
          }

          @Override
          public JSIModuleProvider<UIManager> getJSIModuleProvider() {
            ComponentFactory componentFactory = new ComponentFactory();
            // Core components are registered into the factory before the app's components.
            CoreComponentsRegistry.register(componentFactory);
            // Register the app's custom components
            MainComponentsRegistry.register(componentFactory);

            // Register the view managers of third-party libraries that depend on Fabric
            ReactInstanceManager reactInstanceManager = getReactInstanceManager();
            // Takes the view managers that the instance manager already holds for this context, or
            // creates them if it has none.
            ViewManagerRegistry viewManagerRegistry =
                new ViewManagerRegistry(
                    reactInstanceManager.getOrCreateViewManagers(reactApplicationContext));

            // A new component factory and provider are built on each call, with the default native
            // config.
            return new FabricJSIModuleProvider(
                reactApplicationContext,
                componentFactory,
                ReactNativeConfig.DEFAULT_CONFIG,
                viewManagerRegistry);
          }
        }

        // The list holds only the UIManager spec, so Fabric is the only JSI module this package
        // provides.
        specs.add(new UIManagerModuleSpec());

        return specs;
      }
    };
  }
}
