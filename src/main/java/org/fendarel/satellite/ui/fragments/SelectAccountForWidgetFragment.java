/*
 * Guides the user through assigning an account to each home-screen widget that has none. On
 * activity creation it empties the stored account table and downloads accounts; on success it
 * builds the queue of widget ids, either the single id from the arguments or every widget id not
 * already listed for this client in the widgets table, and stores the account count. goNext then
 * shows a SelectAccountDialog for one widget at a time and opens the accounts screen when the
 * queue is used up. Back dismisses the current dialog and advances.
 */
package org.fendarel.satellite.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;

import java.util.ArrayList;

import org.fendarel.satellite.R;
import org.fendarel.satellite.core.Api;
import org.fendarel.satellite.db.ContentDescriptor;
import org.fendarel.satellite.requests.GetAccountsRequest;
import org.fendarel.satellite.requests.Request;
import org.fendarel.satellite.ui.fragments.dialogs.SelectAccountDialog;
import org.fendarel.satellite.utils.Util;
import org.fendarel.satellite.utils.WidgetUtils;

public class SelectAccountForWidgetFragment extends BaseFragment implements Request.OnSuccessRequestListener {

    /**
     * Queue read in order by goNext through currentWidgetPosition, which starts at 0 and grows by
     * one per call.
     */
    private ArrayList<Integer> unassignedWidgets;
    private int currentWidgetPosition;
    /**
     * Ensures an HTTP error dialog appears at most once per fragment instance.
     */
    private boolean errorShowed;
    public static final String DIALOG = "DIALOG";
    public static final String WIDGET_ID_PARAM = "widget_id_param";

    @Override
    public void setupActionBar(ActionBar bar) {
        super.setupActionBar(getActionBar());
        bar.show();
        bar.setTitle(R.string.widget_select_account);
        bar.setDisplayHomeAsUpEnabled(false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fresh Api with this fragment as error listener, so failures reach onHttpError below.
        api = new Api(getActivity());
        api.setOnHttpErrorListener(this);
        // Deleting every stored account first means saveAccountCount later counts only rows
        // written after this point.
        getActivity().getContentResolver().delete(ContentDescriptor.Account.CONTENT_URI, null, null);
        GetAccountsRequest request = new GetAccountsRequest(getActivity(), false);
        request.setOnSuccessRequestListener(this);
        request.setSessionId(Util.getSessionId());
        api.execute(request);
    }

    @Override
    public void onSuccessRequest() {
        // A nonzero WIDGET_ID_PARAM limits the flow to that one widget; no arguments or 0 means
        // every unassigned widget.
        if(getArguments() != null && getArguments().getInt(WIDGET_ID_PARAM, 0) != 0){
            int widgetId = getArguments().getInt(WIDGET_ID_PARAM, 0);
            unassignedWidgets = new ArrayList<>();
            unassignedWidgets.add(widgetId);
        } else {
            int[] widgetsIds = WidgetUtils.getWidgetsIds(getActivity());
            ArrayList<Integer> widgets = new ArrayList<>();
            unassignedWidgets = new ArrayList<>(widgetsIds.length);
            Cursor c = getActivity().getContentResolver().query(ContentDescriptor.Widgets.CONTENT_URI, null, "userId =? ",
                    new String[]{String.valueOf(Util.getClientId())}, null);


            saveAccountCount();
            for (int i = 0; i < widgetsIds.length; i++) {
                widgets.add(widgetsIds[i]);
            }

            // Skip widgets that already have an account assigned
            if (c != null && c.moveToFirst()) {
                do {
                    int id = c.getInt(c.getColumnIndex("widgetId"));
                    if (widgets.contains(id)) {
                        widgets.remove(Integer.valueOf(id));
                    }
                } while (c.moveToNext());
            }

            if (c != null && c.getCount() == 0) {
                widgets = new ArrayList<Integer>(widgets);
            }

            if (c != null) {
                c.close();
            }

            unassignedWidgets = widgets;
        }
        goNext();
    }

    private void saveAccountCount() {
        Cursor dbCursor = getActivity().getContentResolver().query(ContentDescriptor.Account.CONTENT_URI, null, null, null, null);
        int count = 0;
        if (dbCursor != null) {
            count = dbCursor.getCount();
            dbCursor.close();
        }
        Util.setAccountCount(count);
    }

    @Override
    public int getLayout() {
        return R.layout.empty_layout;
    }

    public void goNext() {
        // Example with two widgets: calls one and two show dialogs for positions 0 and 1, and call
        // three finds 2 ≥ 2 and opens the accounts screen. The position grows on every call, so
        // later calls also open the accounts screen.
        if (currentWidgetPosition >= unassignedWidgets.size()) {
            getUIMediator().showAccountsScreen(false);
        } else {
            SelectAccountDialog dialog = SelectAccountDialog.newInstance(unassignedWidgets.get(currentWidgetPosition));
            dialog.show(getChildFragmentManager(), DIALOG);
        }
        currentWidgetPosition++;
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly: it skips the current widget by dismissing its dialog and
        // advancing.
        DialogFragment dialog = (DialogFragment) getChildFragmentManager().findFragmentByTag(DIALOG);
        if (dialog != null){
            dialog.dismiss();
        }
        goNext();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A download still running when the fragment stops is cancelled.
        api.cancelRequest(GetAccountsRequest.class);
    }

    @Override
    public void onHttpError(int statusCode, int errorRes) {
        // An error arriving while the fragment is hidden is dropped without setting the flag, so a
        // later error can still be shown.
        if(!errorShowed && this.isVisible()){
            errorShowed = true;
            super.onHttpError(statusCode, errorRes);
        }
    }
}
