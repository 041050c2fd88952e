/*
 * Edits one line of note text for a calling screen and returns it as an activity result. The
 * caller passes "ReadOnly", the initial "noteString" and a "noteType" of document or handoff. In
 * read-only mode the menu offers edit, which enables the field and swaps in the save menu. On
 * save, a document is returned only if its text changed, while a handoff is always returned and is
 * limited to 150 characters.
 */
package com.renvorio.mdcoder.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;

public class PatientDocumentScreen extends MDCoderBaseScreen
{
  /**
   * Document results: RESULT_DOCUMENT_EDIT_CANCEL on back, RESULT_DOCUMENT_EDIT_OK on save; handoff
   * results: RESULT_DOCUMENT_EDIT_HANDOFF_CANCEL on back, RESULT_DOCUMENT_EDIT_HANDOFF_OK on save.
   */
  public static int NOTE_TYPE_DOCUMENT = 10;
  public static int NOTE_TYPE_HANDOFF = 11;
  /**
   * Holds one of the NOTE_TYPE constants from the extras. It picks the result codes and the save
   * rule.
   */
  public int noteType;
  public EditText textEdit;
  /**
   * Decides which menu is inflated. It stays true until onEdit runs.
   */
  public boolean readOnly = false;
  /**
   * The initial text, compared on save so that an unchanged document is not returned.
   */
  public String originalText = "";
  
  public PatientDocumentScreen() {}
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    View view = LayoutInflater.from(this).inflate(R.layout.text_area_activity, null);
	  
    setTitle("Enter Value");
    
    textEdit = ((EditText)view.findViewById(R.id.text_area_control));
    textEdit.setSingleLine(true);
    
    TextView noteButton = (TextView) view.findViewById(R.id.select_note_template_button);
    
    // The button keeps its space but is hidden.
    noteButton.setVisibility(View.INVISIBLE);
    
    Bundle extras = getIntent().getExtras();
    
    String readonly = extras.getString("ReadOnly");
    String noteString = extras.getString("noteString");
    // Missing noteType reads as 0, which matches neither type: back returns
    // RESULT_DOCUMENT_EDIT_HANDOFF_CANCEL and save does nothing.
    noteType = extras.getInt("noteType");
    
    // Only a case-insensitive "true" makes the screen read-only. A missing or other value leaves
    // it editable.
    if ((readonly != null) && (readonly.equalsIgnoreCase("true")))
    {

      textEdit.setEnabled(false);
      readOnly = true;
    }
    
    // A missing or empty noteString leaves originalText as "", so saving an empty new document
    // does nothing.
    if ((noteString != null) && (!noteString.equals("")))
    {
    
      textEdit.setText(noteString);
      originalText = noteString;
    }
    setContentView(view);
    // The filter limits later edits; it is set after the initial text is loaded.
    if(noteType == NOTE_TYPE_HANDOFF)
    	textEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    if (readOnly)
    {
      // Read-only mode shows the edit action, and editable mode shows save.
      getMenuInflater().inflate(R.menu.menu_action_edit, menu);
    }
    else
    {
      getMenuInflater().inflate(R.menu.menu_action_save, menu);
    }
    return true;
  }
  
  public void onEdit()
  {
    // The menu rebuild runs after this method has cleared readOnly, so the save menu appears.
    invalidateOptionsMenu();
    textEdit.setEnabled(true);
    textEdit.requestFocus();
    readOnly = false;
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      // Back ends the screen with the cancel result matching noteType and no data.
      if (noteType == NOTE_TYPE_DOCUMENT) {
        setResult(ActivityDataManager.RESULT_DOCUMENT_EDIT_CANCEL);
      } else {
        setResult(ActivityDataManager.RESULT_DOCUMENT_EDIT_HANDOFF_CANCEL);
      }
      finish();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home)
    {
      if (noteType == NOTE_TYPE_DOCUMENT) {
        setResult(ActivityDataManager.RESULT_DOCUMENT_EDIT_CANCEL);
      } else {
        setResult(ActivityDataManager.RESULT_DOCUMENT_EDIT_HANDOFF_CANCEL);
      }
      finish();
      return true;
    }
    if (itemId == R.id.action_edit_patient)
    {
      onEdit();
      return true;
    }
    if (itemId == R.id.action_save_action)
    {
      onSave();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  public void onSave()
  {
    String str = textEdit.getText().toString();
    if (noteType == NOTE_TYPE_DOCUMENT)
    {
      // An unchanged document returns nothing and leaves the screen open.
      if (!originalText.equals(str))
      {
        Intent localIntent = new Intent();
        localIntent.putExtra("noteString", str);
        setResult(ActivityDataManager.RESULT_DOCUMENT_EDIT_OK, localIntent);
        finish();
      }
    }
    else if (noteType == NOTE_TYPE_HANDOFF)
    {
      // A handoff is always returned, even when unchanged.
      Intent localIntent = new Intent();
      localIntent.putExtra("noteString", str);
      setResult(ActivityDataManager.RESULT_DOCUMENT_EDIT_HANDOFF_OK, localIntent);
      finish();
    }
  }
}
