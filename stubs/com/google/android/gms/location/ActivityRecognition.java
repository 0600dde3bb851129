// Stand-in for Google Play services (play-services-location): the activity recognition client. An
// application has one, as the device's service keeps each application's requests.
package com.google.android.gms.location;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class ActivityRecognition {
    private static final Map<Context, ActivityRecognitionClient> sClients = new WeakHashMap<>();

    public static synchronized ActivityRecognitionClient getClient(Context context) {
        Context application = context.getApplicationContext();
        ActivityRecognitionClient client = sClients.get(application);
        if (client == null) {
            client = new ActivityRecognitionClient();
            sClients.put(application, client);
        }
        return client;
    }
}
