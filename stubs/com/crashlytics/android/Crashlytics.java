// Stand-in for Fabric Crashlytics (a crash-report service, shut down): only the members this app calls.
// Nothing is sent anywhere; the user name is kept.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    static Crashlytics instance;
    String userName;

    public Crashlytics() {
        instance = this;
    }

    public static Crashlytics getInstance() {
        return instance;
    }

    public static void setUserName(String name) {
        if (instance != null) {
            instance.userName = name;
        }
    }
}
