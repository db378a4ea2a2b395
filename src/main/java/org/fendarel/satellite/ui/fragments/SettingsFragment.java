/*
 * Lets the user choose how often widgets update. Spinner labels come from widget_update_settings
 * and stored values from widget_update_time, paired by index, so both arrays need the same order
 * and length. A selection parses the matching value, stores it as the updating delay and restarts
 * widget updating.
 */
package org.fendarel.satellite.ui.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import org.fendarel.satellite.R;
import org.fendarel.satellite.utils.AppPreferences;
import org.fendarel.satellite.utils.Util;
import org.fendarel.satellite.utils.WidgetUtils;

public class SettingsFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Built once in onCreate and reused for each view created afterwards.
     */
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] updateSettings = getResources().getStringArray(R.array.widget_update_settings);
        adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                updateSettings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Spinner spinner = (Spinner) view.findViewById(R.id.update_spinner);

        spinner.setAdapter(adapter);
        initSpinner(spinner);
        spinner.setOnItemSelectedListener(this);
    }

    /**
     * Picks the index whose string equals the stored delay: a stored 30 matching "30" at index 2
     * selects item 2; with no match the first item is selected.
     */
    private void initSpinner(Spinner spinner){
        int updatingDelay = AppPreferences.getInstance().getUpdatingDelay();
        int position = 0;

        String[] frequencyValues = getResources().getStringArray(R.array.widget_update_time);
        for(int i = 0; i < frequencyValues.length; i++) {
            if (String.valueOf(updatingDelay).equals(frequencyValues[i])){
                position = i;
                break;
            }
        }

        spinner.setSelection(position);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar bar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        bar.show();
        bar.setTitle(R.string.pref_title);
        bar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        String[] values = getResources().getStringArray(R.array.widget_update_time);
        String selectedItem = values[position];
        // AppPreferences.DEFAULT_UPDATING_DELAY is passed to parseNumber as the fallback value.
        AppPreferences.getInstance().setUpdatingDelay(Util.parseNumber(selectedItem, AppPreferences.DEFAULT_UPDATING_DELAY));
        WidgetUtils.restartUpdating(getActivity());
    }

    /**
     * A cleared selection leaves the stored delay unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}
}
