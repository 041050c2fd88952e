// Stand-in for Firebase instance ids (a push-messaging service this app cannot reach): only the members this app calls.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
