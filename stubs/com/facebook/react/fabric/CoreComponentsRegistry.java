// Stand-in for React Native's runtime (RN 0.70), new architecture: only lets the new-architecture host compile.
package com.facebook.react.fabric;

public class CoreComponentsRegistry {
    public static CoreComponentsRegistry register(ComponentFactory componentFactory) {
        return new CoreComponentsRegistry();
    }
}
