/*
 * Reuses the SingleLineEdit screen but turns its textEdit into a 100-line multi-line field.
 */
package com.renvorio.mdcoder.ui.screen;

import android.os.Bundle;

public class MultiLineEdit extends SingleLineEdit {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textEdit.setSingleLine(false);
        textEdit.setLines(100);
    }
}
