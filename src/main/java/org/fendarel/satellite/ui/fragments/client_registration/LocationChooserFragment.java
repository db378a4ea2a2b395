/*
 * Lets the user pick a country, region or city from a list that narrows as they type. The
 * STRATEGY_ARG argument picks one of three inner strategies in onCreate; the strategy supplies the
 * list from LocationManager, the search hint, the title and what a tap does. Each choice is
 * written into the shared Location from MainActivity's data holder, and the region and city
 * strategies read the country or region stored there, so a country must be chosen before regions
 * and a region before cities. After a tap the fragment goes back if it is still visible.
 */
package org.fendarel.satellite.ui.fragments.client_registration;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.fendarel.satellite.R;
import org.fendarel.satellite.bean.BaseLocation;
import org.fendarel.satellite.bean.City;
import org.fendarel.satellite.bean.Country;
import org.fendarel.satellite.bean.Location;
import org.fendarel.satellite.bean.Region;
import org.fendarel.satellite.network.LocationManager;
import org.fendarel.satellite.ui.activities.MainActivity;
import org.fendarel.satellite.ui.adapters.LocationAdapter;
import org.fendarel.satellite.ui.fragments.BaseFragment;
import org.fendarel.satellite.utils.Util;

public class LocationChooserFragment extends BaseFragment implements AdapterView.OnItemClickListener, TextWatcher {

    public static final String STRATEGY_ARG = "strategy";

    /**
     * Callers must pass one of these three ids; initStrategy assigns no strategy for any other
     * value.
     */
    public static final int COUNTRY_STRATEGY = 1;
    public static final int REGION_STRATEGY = 2;
    public static final int CITY_STRATEGY = 3;
    private static final String START_FILTER = "";

    private EditText etSearch;
    private ImageView ivSearchIcon;

    private ListView lvLocations;
    private TextView tvSearchStatus;

    /**
     * The full list is loaded once per view; filteredList is rebuilt on every change to the search
     * text, and list positions index into it, which is why each strategy's onItemClick reads
     * filteredList.
     */
    private List<BaseLocation> fullLocationsList;
    private List<BaseLocation> filteredList;

    private Strategy strategy;
    private String language;
    private ImageView ivCancelIcon;
    /**
     * Shared with the rest of the activity through its data holder, so choices made here outlive
     * this fragment.
     */
    private Location location;

    public LocationChooserFragment() {
        super();
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_location_chooser;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Language must be set before the strategy loads its list in onViewCreated, since the
        // country and region queries take it.
        language = getLocationLanguage();
        initStrategy(getArguments().getInt(STRATEGY_ARG));
        location = ((MainActivity)getActivity()).getDataHolder().getLocation();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ivSearchIcon = (ImageView) view.findViewById(R.id.ivSearchIcon);
        ivCancelIcon = (ImageView) view.findViewById(R.id.ivCancelIcon);
        // Clearing the text goes through onTextChanged, which re-filters to the full list and
        // hides this cancel icon again.
        ivCancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
            }
        });
        tvSearchStatus = (TextView) view.findViewById(R.id.tvSearchStatus);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(this);
        // While the field has focus the search icon is hidden, the left padding switches to the
        // focused dimension and the keyboard is shown; losing focus restores the icon and padding.
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ivSearchIcon.setVisibility(hasFocus ? View.GONE : View.VISIBLE);

                int focusedPaddingLeft = getResources().getDimensionPixelSize(R.dimen.search_with_icon_focused_paddingLeft);
                int noFocusPaddingLeft = getResources().getDimensionPixelSize(R.dimen.search_with_icon_no_focus_paddingLeft);

                etSearch.setPadding(hasFocus ? focusedPaddingLeft : noFocusPaddingLeft, etSearch.getPaddingTop(),
                        etSearch.getPaddingRight(), etSearch.getPaddingBottom());
                if (hasFocus) {
                    Util.showKeyboard(etSearch);
                }

            }
        });

        ivSearchIcon.setVisibility(View.VISIBLE);


        lvLocations = (ListView) view.findViewById(R.id.listView);
        lvLocations.setOnItemClickListener(this);

        // This order matters: applyFilter needs tvSearchStatus and lvLocations found above, and
        // init needs etSearch to set its hint.
        fullLocationsList = strategy.getLocationList();
        applyFilter(START_FILTER);

        strategy.init();
    }

    @Override
    public void setupActionBar(ActionBar actionBar) {
        strategy.setScreenTitle(actionBar);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The strategy stores the picked item in location; the visibility check keeps back
        // navigation from running when the fragment is not on screen.
        strategy.onItemClick(position);
        if (isVisible()) onBackPressed();
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int before, int count) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        applyFilter(s);
        ivCancelIcon.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Case-insensitive substring match: typing ger keeps Germany and Niger but drops France; when
     * nothing matches, tvSearchStatus is shown instead of being hidden.
     */
    private void applyFilter(CharSequence s) {
        filteredList = new ArrayList<BaseLocation>();
        for (BaseLocation location : fullLocationsList) {
            if (location.getName().toLowerCase().contains(s.toString().toLowerCase())) {
                filteredList.add(location);
            }
        }
        tvSearchStatus.setVisibility(filteredList.size() > 0 ? View.GONE : View.VISIBLE);
        applyAdapter(filteredList);
    }

    @Override
    public void afterTextChanged(Editable text) {

    }

    private LocationAdapter getAdapter(List<BaseLocation> result) {
        return new LocationAdapter(getActivity(), result);
    }


    /**
     * A new adapter is built and set on each filter change rather than updating the old one.
     */
    private void applyAdapter(List<BaseLocation> locationsList) {
        LocationAdapter adapter = getAdapter(locationsList);
        lvLocations.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is gone but the fragment may live on, so the watcher is detached from the old
        // EditText.
        etSearch.removeTextChangedListener(this);
    }

    private void initStrategy(int strategyId) {
        switch (strategyId) {
            case COUNTRY_STRATEGY:
                strategy = new CountryStrategy();
                break;
            case REGION_STRATEGY:
                strategy = new RegionStrategy();
                break;
            case CITY_STRATEGY:
                strategy = new CityStrategy();
                break;
            default:
                break;
        }
    }

    /**
     * Util.getLanguageId is used as an index into the location_language array, so it must fall
     * within that array's length.
     */
    private String getLocationLanguage() {
        Activity activity = getActivity();
        String[] languageArray = activity.getResources().getStringArray(R.array.location_language);
        int languageId = Util.getLanguageId(activity);
        return languageArray[languageId];
    }


    /**
     * Non-static inner class, so each strategy reads and writes the outer fragment's etSearch,
     * filteredList, location and language directly.
     */
    public abstract class Strategy {

        public abstract void init();

        public abstract void onItemClick(int position);

        /**
         * Returns a raw List that is assigned to the List of BaseLocation field unchecked, so its
         * elements must be BaseLocation instances.
         */
        public abstract List getLocationList();

        public abstract void setScreenTitle(ActionBar actionBar);

    }

    public class CountryStrategy extends Strategy {

        @Override
        public void init() {
            etSearch.setHint(getString(R.string.your_country_hint));
        }

        @Override
        public void onItemClick(int position) {
            Country country = (Country) filteredList.get(position);
            // Before storing the country, it records whether LocationManager finds regions for it,
            // so later steps can read the flag from the country.
            boolean containsRegions = LocationManager.containsRegions(getActivity(), country.getId());
            country.setHasRegions(containsRegions);
            location.setCountry(country);
        }

        @Override
        public List getLocationList() {
            return LocationManager.getCountries(getActivity(), language);
        }

        @Override
        public void setScreenTitle(ActionBar actionBar) {
            actionBar.setTitle(R.string.choose_your_country_screen_title);
        }
    }


    public class RegionStrategy extends Strategy {
        @Override
        public void init() {
            etSearch.setHint(getString(R.string.your_region_hint));
        }

        @Override
        public void onItemClick(int position) {
           Region region = (Region) filteredList.get(position);
            location.setRegion(region);
        }

        @Override
        public List getLocationList() {
            // Needs a country already stored in location by the country step.
            int countryId = location.getCountry().getId();
            return LocationManager.getRegions(getActivity(), language, countryId);
        }

        @Override
        public void setScreenTitle(ActionBar actionBar) {
            actionBar.setTitle(R.string.choose_your_region_screen_title);
        }
    }

    public class CityStrategy extends Strategy {

        @Override
        public void init() {
            etSearch.setHint(getString(R.string.your_city_hint));
        }

        @Override
        public void onItemClick(int position) {
            City city = (City) filteredList.get(position);
            location.setCity(city);
        }

        @Override
        public List getLocationList() {
            // Needs a region already stored in location; unlike countries and regions, cities are
            // fetched without the language.
            int regionId = location.getRegion().getId();
            return LocationManager.getCities(getActivity(), regionId);
        }

        @Override
        public void setScreenTitle(ActionBar actionBar) {
            actionBar.setTitle(R.string.choose_your_city_screen_title);
        }
    }
}
