// Stand-in for the Jitsi Meet SDK's global settings (not on Maven Central): only the members this app calls.
package org.jitsi.meet.sdk;

public class JitsiMeet {
    public static JitsiMeetConferenceOptions defaultConferenceOptions;

    public static void setDefaultConferenceOptions(JitsiMeetConferenceOptions options) {
        defaultConferenceOptions = options;
    }
}
