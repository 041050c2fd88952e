// Stand-in for the Jitsi Meet SDK's conference options (not on Maven Central): only the members this app calls.
package org.jitsi.meet.sdk;

import java.io.Serializable;
import java.net.URL;

public class JitsiMeetConferenceOptions implements Serializable {
    public URL serverURL;
    public String room;
    public JitsiMeetUserInfo userInfo;
    public Boolean welcomePageEnabled;

    public static class Builder {
        private final JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions();

        public Builder setServerURL(URL url) {
            options.serverURL = url;
            return this;
        }

        public Builder setWelcomePageEnabled(boolean enabled) {
            options.welcomePageEnabled = enabled;
            return this;
        }

        public Builder setRoom(String room) {
            options.room = room;
            return this;
        }

        public Builder setUserInfo(JitsiMeetUserInfo userInfo) {
            options.userInfo = userInfo;
            return this;
        }

        /**
         * Hands out the very object the setters keep filling, so later setter calls change it; the
         * SDK's build() copies into a new one each time.
         */
        public JitsiMeetConferenceOptions build() {
            return options;
        }
    }
}
