// Stand-in for Google Play services' WearableListenerService (own code, written from the app's calls; never copied or recalled from the real library's source).
// A plain Service: the stand-in host never binds to it; a run hands it changes by calling
// onDataChanged with a DataEventBuffer it builds.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }
}
