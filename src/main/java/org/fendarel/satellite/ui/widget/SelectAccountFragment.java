/*
 * Lets the user pick one account for a home-screen widget and completes that widget's
 * configuration. A CursorLoader over ContentDescriptor.Account feeds SelectAccountAdapter, and a
 * row click only marks the selection in the adapter. Ready saves the widget's account through
 * SelectAccountDialog.saveWidget, then returns the widget id to the host with RESULT_OK, refreshes
 * the widgets and finishes the activity.
 */
package org.fendarel.satellite.ui.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import org.fendarel.satellite.R;
import org.fendarel.satellite.core.ScreenMediator;
import org.fendarel.satellite.db.ContentDescriptor;
import org.fendarel.satellite.ui.adapters.SelectAccountAdapter;
import org.fendarel.satellite.ui.fragments.dialogs.SelectAccountDialog;
import org.fendarel.satellite.utils.WidgetUtils;

/**
 * Account picker of the widget configuration. Ready stores the picked account for the widget in
 * ScreenMediator.WIDGET_ID_PARAM and closes the configuration with RESULT_OK.
 */
public class SelectAccountFragment extends Fragment implements
    LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

  /**
   * Created in onCreateView with no cursor; the loader callbacks swap cursors in and out, and the
   * adapter also holds the current selection.
   */
  private SelectAccountAdapter adapter;

  private int widgetId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // getInt gives 0 when the key is absent.
    widgetId = getArguments().getInt(ScreenMediator.WIDGET_ID_PARAM);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_select_account, container, false);

    adapter = new SelectAccountAdapter(getActivity(), null);

    ListView listView = (ListView) view.findViewById(R.id.list);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);

    view.findViewById(R.id.btnReady).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Without a selection Ready does nothing.
        if (adapter.getSelectedCode() != SelectAccountAdapter.CODE_NOT_SELECTED) {
          SelectAccountDialog.saveWidget(getActivity(), widgetId, adapter.getSelectedCode(),
              adapter.getSelectedHash());
          finishConfiguration();
        }
      }
    });

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Started here, after onCreateView has made the adapter, so onLoadFinished always finds one to
    // fill; id 0 is the only loader, and onCreateLoader ignores the id.
    getLoaderManager().initLoader(0, null, this);
  }

  private void finishConfiguration() {
    FragmentActivity activity = getActivity();

    Intent resultValue = new Intent();
    // The widget host keeps a newly placed widget only when the configuration returns RESULT_OK
    // with its id in EXTRA_APPWIDGET_ID.
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    activity.setResult(Activity.RESULT_OK, resultValue);
    // Runs after the insert, so the widget reads the stored row.
    WidgetUtils.updateWidgets(activity);
    activity.finish();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
    // Null projection, selection and sort order give every account row, with all columns, in the
    // provider's order.
    return new CursorLoader(getActivity(), ContentDescriptor.Account.CONTENT_URI, null, null, null,
        null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    adapter.swapCursor(cursor);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Drops the adapter's reference to the cursor before the loader's cursor goes away.
    adapter.swapCursor(null);
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    adapter.setSelectedCodePosition(position);
    // Redraws the rows so the new selection shows.
    adapter.notifyDataSetChanged();
  }
}
