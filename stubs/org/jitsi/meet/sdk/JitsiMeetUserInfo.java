// Stand-in for the Jitsi Meet SDK's user info (not on Maven Central): only the members this app calls.
package org.jitsi.meet.sdk;

import java.io.Serializable;

public class JitsiMeetUserInfo implements Serializable {
    public String displayName;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
