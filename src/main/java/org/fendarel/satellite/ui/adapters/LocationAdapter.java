/*
 * Lists BaseLocation beans in the platform's one-line row layout. ArrayAdapter does the row
 * inflation and recycling, and getView then writes each bean's name into the row's text1 view.
 */
package org.fendarel.satellite.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.fendarel.satellite.bean.BaseLocation;

/**
 * One row per location, showing its name.
 */
public class LocationAdapter extends ArrayAdapter<BaseLocation> {

  /**
   * text1 names the TextView inside simple_list_item_1 that getView writes each name into.
   */
  public LocationAdapter(Context context, List<BaseLocation> locations) {
    super(context, android.R.layout.simple_list_item_1, android.R.id.text1, locations);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = super.getView(position, convertView, parent);
    // Set explicitly, so the row does not depend on the bean's toString().
    TextView text = (TextView) view.findViewById(android.R.id.text1);
    text.setText(getItem(position).getName());
    return view;
  }
}
