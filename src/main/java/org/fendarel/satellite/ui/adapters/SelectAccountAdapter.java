/*
 * Shows accounts from a cursor as a single-choice radio list and tracks the choice by cursor
 * position, not by code. Callers set the position, and getSelectedCode or getSelectedHash read the
 * chosen row's "code" or "hash" column back from the cursor.
 */
package org.fendarel.satellite.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import org.fendarel.satellite.R;

public class SelectAccountAdapter extends CursorAdapter {
  private LayoutInflater inflater;

  public static final long CODE_NOT_SELECTED = Long.MIN_VALUE;
  /**
   * -1 means nothing is selected.
   */
  private int selectedCodePosition = -1;

  public SelectAccountAdapter(Context context, Cursor c) {
    super(context, c, true);
    inflater = LayoutInflater.from(context);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return inflater.inflate(R.layout.account_selection_item, parent, false);
  }

  @Override
  public void bindView(View convertView, Context context, Cursor cursor) {
    final long accountCode = cursor.getLong(cursor.getColumnIndex("code"));
    final int cursorPosition = cursor.getPosition();

    TextView txtView = (TextView) convertView.findViewById(R.id.item_text);
    // Rows are numbered from 1, so the row at cursor position 0 is shown as number 1 with its
    // code.
    txtView.setText(context.getString(R.string.configuration_account_selection_pattern, cursorPosition + 1,
        accountCode));

    RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.item_radioButton);
    // The selection is read only when a row binds, so a new selection appears once rows are
    // rebound.
    radioButton.setChecked(cursorPosition == selectedCodePosition);
  }

  public int getSelectedCodePosition() {
    return selectedCodePosition;
  }

  public void setSelectedCodePosition(int selectedCodePosition) {
    this.selectedCodePosition = selectedCodePosition;
  }

  /**
   * Moves the adapter's cursor to the selected position. Returns CODE_NOT_SELECTED when nothing is
   * selected or the position is past the cursor's end.
   */
  public long getSelectedCode() {
    Cursor cursor = getCursor();
    long accountCode = CODE_NOT_SELECTED;
    if (selectedCodePosition != -1) {
      if (cursor.moveToPosition(selectedCodePosition)) {
        accountCode = cursor.getLong(cursor.getColumnIndex("code"));
      }
    }
    return accountCode;
  }

  /**
   * Same lookup as getSelectedCode but for the "hash" column, falling back to an empty string.
   */
  public String getSelectedHash() {
    Cursor cursor = getCursor();
    String hash = "";
    if (selectedCodePosition != -1) {
      if (cursor.moveToPosition(selectedCodePosition)) {
        hash = cursor.getString(cursor.getColumnIndex("hash"));
      }
    }
    return hash;
  }
}
