/*
 * Loads a bundled HTML licensing page from the app's assets and hands it to JavaScript as a
 * string. A missing asset or a read error resolves with an empty string rather than rejecting.
 */
package com.melbetor.melbetor;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class OptimoLicensing extends ReactContextBaseJavaModule {
    public OptimoLicensing(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "OptimoLicensing";
    }

    @ReactMethod
    public void licensingHtml(Promise promise) {
        try {
            final InputStream is = getReactApplicationContext().getAssets().open("optimo-licensing.html");

            final byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            // Decoded as UTF-8 regardless of the device's default charset.
            promise.resolve(new String(buffer, Charset.forName("UTF-8")));
        } catch (IOException e) {
            promise.resolve("");
        }
    }
}
