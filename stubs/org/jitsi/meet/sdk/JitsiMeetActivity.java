// Stand-in for the Jitsi Meet SDK's meeting screen (not on Maven Central). The video meeting itself is not
// available here: launch() starts this activity with the options in the intent ("JitsiMeetConferenceOptions"),
// and the screen shows the room, server and display name it would join (defaults filling what the options lack).
package org.jitsi.meet.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class JitsiMeetActivity extends Activity {
    public static final String EXTRA_OPTIONS = "JitsiMeetConferenceOptions";

    public static void launch(Context context, JitsiMeetConferenceOptions options) {
        Intent intent = new Intent(context, JitsiMeetActivity.class);
        intent.putExtra(EXTRA_OPTIONS, options);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JitsiMeetConferenceOptions options = (JitsiMeetConferenceOptions) getIntent().getSerializableExtra(EXTRA_OPTIONS);
        JitsiMeetConferenceOptions defaults = JitsiMeet.defaultConferenceOptions;
        if (options == null) {
            options = defaults != null ? defaults : new JitsiMeetConferenceOptions();
        }
        Object server = options.serverURL != null || defaults == null ? options.serverURL : defaults.serverURL;
        JitsiMeetUserInfo user = options.userInfo != null || defaults == null ? options.userInfo : defaults.userInfo;
        TextView text = new TextView(this);
        text.setText("Meeting " + options.room + " on " + server + (user != null ? " as " + user.displayName : ""));
        setContentView(text);
    }
}
