// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, a library that no registry here serves.
// Only the calls the app makes: subscribing to a topic is logged, as no messaging service can be had.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        Log.d(TAG, "Subscribed to topic " + topic);
    }
}
