// Stand-in for React Native's runtime (RN 0.70), new architecture: only lets the new-architecture host compile.
package com.facebook.react.bridge;

import java.util.List;

public interface JSIModulePackage {
    List<JSIModuleSpec> getJSIModules(ReactApplicationContext reactApplicationContext, JavaScriptContextHolder jsContext);
}
