/*
 * Contract for screens that add a user-defined field's label and widget to a container layout.
 */
package com.renvorio.mdcoder.ui.screen;

import android.view.View;
import android.widget.LinearLayout;

public interface UdfScreen
{
    void addField(LinearLayout containerLayout, String udfText, View label, View widget, int domainID, boolean disabled, boolean hidden);
}
