/*
 * Conference screen that inherits all its behavior from JitsiMeetActivity, adding nothing.
 */
package com.renvorio.mdchatter.inbox;

import org.jitsi.meet.sdk.JitsiMeetActivity;

public class ConferenceActivity extends JitsiMeetActivity
{
}
