/*
 * Lets the user pick which account a widget shows. The widget id arrives through newInstance's
 * arguments and is read in onCreate. build attaches a list to SelectAccountAdapter and starts
 * loader 0, whose cursor of account rows is swapped into the adapter on load and cleared on reset.
 * Tapping a row marks it selected; Ready stores a widget row through the content resolver,
 * refreshes widgets and moves on, while Cancel moves on without saving. Because the dialog is not
 * cancelable, these buttons are the only way to close it.
 */
package org.fendarel.satellite.ui.fragments.dialogs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import org.fendarel.satellite.R;
import org.fendarel.satellite.db.ContentDescriptor;
import org.fendarel.satellite.ui.activities.MainActivity;
import org.fendarel.satellite.ui.adapters.SelectAccountAdapter;
import org.fendarel.satellite.ui.fragments.SelectAccountForWidgetFragment;
import org.fendarel.satellite.utils.Util;
import org.fendarel.satellite.utils.WidgetUtils;

public class SelectAccountDialog extends BaseDialogFragment implements
    LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

  /**
   * Argument key under which newInstance stores the widget id for onCreate to read.
   */
  public static final String WIDGET_ID_PARAM = "id";

  private SelectAccountAdapter adapter;

  private int widgetId;

  public SelectAccountDialog() {
  }

  public static SelectAccountDialog newInstance(int widgetId) {
    SelectAccountDialog dialog = new SelectAccountDialog();

    Bundle args = new Bundle();
    args.putInt(WIDGET_ID_PARAM, widgetId);
    dialog.setArguments(args);

    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    widgetId = getArguments().getInt(WIDGET_ID_PARAM);
  }

  @Override
  protected Builder build(Builder builder) {
    View view = LayoutInflater.from(getActivity()).inflate(R.layout.select_account_dialog, null);

    // The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
    adapter = new SelectAccountAdapter(getActivity(), null);

    ListView listView = (ListView) view.findViewById(R.id.list);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);

    // Id 0 ties this call to destroyLoader(0) in onDestroy; onCreateLoader ignores the id it
    // receives.
    getLoaderManager().initLoader(0, null, this);

    builder.setView(view);
    builder.setTitle(R.string.widget_select_account);
    builder.setPositiveButton(R.string.configuration_ready, new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // Without a selection, pressing Ready does nothing, and the dialog stays open.
        if (adapter.getSelectedCode() != SelectAccountAdapter.CODE_NOT_SELECTED) {
          // The code and hash both come from the adapter's current selection and are stored
          // together with this dialog's widget id.
          saveWidget(getActivity(), widgetId, adapter.getSelectedCode(), adapter.getSelectedHash());
          WidgetUtils.updateWidgets(getActivity());

          goNext();
        }
      }
    });

    builder.setNegativeButton(R.string.configuration_cancel, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        goNext();
      }
    });

    // Keeps back presses and outside taps from closing the dialog, so it ends only through a
    // button that calls goNext.
    setCancelable(false);

    return builder;
  }

  /**
   * Dismisses the dialog, then asks the screen currently shown by MainActivity's mediator to
   * advance; the casts require that host activity and that fragment type, otherwise a
   * ClassCastException is thrown.
   */
  private void goNext() {
    dismiss();
    // call next fragment
    ((SelectAccountForWidgetFragment) ((MainActivity) getActivity()).getUIMediator()
        .getCurrentFragment()).goNext();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
    // Null projection, selection and sort order request every column of every account row, in the
    // provider's default order.
    return new CursorLoader(getActivity(), ContentDescriptor.Account.CONTENT_URI, null, null, null,
        null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    adapter.swapCursor(cursor);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    adapter.swapCursor(null);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    getLoaderManager().destroyLoader(0);
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // Only the position is stored here; notifyDataSetChanged redraws the rows so the adapter can
    // show the new selection.
    adapter.setSelectedCodePosition(position);
    adapter.notifyDataSetChanged();
  }

  /**
   * Inserts one row at the Widgets content URI with the columns code, widgetId, userId (the
   * current client id) and hash; because the method is static, it can be called without a dialog
   * instance.
   */
  public static void saveWidget(Context context, int widgetId, long code, String hash) {
    ContentValues values = new ContentValues();
    values.put("code", code);
    values.put("widgetId", widgetId);
    values.put("userId", Util.getClientId());
    values.put("hash", hash);

    context.getContentResolver().insert(ContentDescriptor.Widgets.CONTENT_URI, values);
  }

}
