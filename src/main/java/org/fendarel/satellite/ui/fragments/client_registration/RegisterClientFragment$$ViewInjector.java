/*
 * Binds the registration fragment's views to its fields by id and wires clicks on the country,
 * region, city, birthday and register views to the fragment's methods. The reset method clears
 * those same fields back to null. inject has to run once the layout exists, because every lookup
 * goes through the Finder against the given source. After reset, the fragment's fields no longer
 * reference the old views.
 */
package org.fendarel.satellite.ui.fragments.client_registration;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import org.fendarel.satellite.R;
import org.fendarel.satellite.widget.NoSuggestionsEditText;

public class RegisterClientFragment$$ViewInjector {
  /**
   * Each lookup uses ButterKnife's findRequiredView, which fails when the id is absent and names
   * the field (and method) from the description string in its message. Each cast assumes the
   * view's class matches the field type; a mismatch throws ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final org.fendarel.satellite.ui.fragments.client_registration.RegisterClientFragment target, Object source) {
    // One local is reused for every lookup, so each listener must be attached before the variable
    // moves on to the next view.
    View view;
    view = finder.findRequiredView(source, R.id.etFirstName, "field 'etFirstName'");
    target.etFirstName = (EditText) view;
    view = finder.findRequiredView(source, R.id.etLastName, "field 'etLastName'");
    target.etLastName = (EditText) view;
    view = finder.findRequiredView(source, R.id.etEmail, "field 'etEmail'");
    target.etEmail = (EditText) view;
    view = finder.findRequiredView(source, R.id.tvCountry, "field 'tvCountry' and method 'showCountryList'");
    target.tvCountry = (TextView) view;
    // DebouncingOnClickListener ignores further clicks until it re-enables itself on the main
    // thread, so a quick double tap cannot open the country chooser twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showCountryList();
        }
      });
    view = finder.findRequiredView(source, R.id.tvRegion, "field 'tvRegion' and method 'showRegionList'");
    target.tvRegion = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showRegionList();
        }
      });
    view = finder.findRequiredView(source, R.id.etCity, "field 'etCity'");
    target.etCity = (NoSuggestionsEditText) view;
    view = finder.findRequiredView(source, R.id.tvCity, "field 'tvCity' and method 'showCityList'");
    target.tvCity = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showCityList();
        }
      });
    // The layout id is etPhoneNumber while the field is etPhone; registerClient reads this field
    // by the same id.
    view = finder.findRequiredView(source, R.id.etPhoneNumber, "field 'etPhone'");
    target.etPhone = (EditText) view;
    view = finder.findRequiredView(source, R.id.tvBirthday, "field 'tvBirthday' and method 'showDatePickerDialog'");
    target.tvBirthday = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showDatePickerDialog();
        }
      });
    view = finder.findRequiredView(source, R.id.etDocument, "field 'etDocument'");
    // The cast is to TextView because that is the declared field type; any EditText in the layout
    // satisfies it.
    target.etDocument = (TextView) view;
    view = finder.findRequiredView(source, R.id.etRegistrationPassword, "field 'etPassword'");
    target.etPassword = (TextView) view;
    view = finder.findRequiredView(source, R.id.btnRegisterClient, "field 'btnRegister' and method 'onRegisterClientBtnClick'");
    target.btnRegister = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onRegisterClientBtnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.pbRegister, "field 'pbRegister'");
    target.pbRegister = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.llRegion, "field 'llRegion'");
    target.llRegion = (LinearLayout) view;
  }
  /**
   * Nulls every field that inject assigned. The click listeners stay attached to the views
   * themselves.
   */
  public static void reset(org.fendarel.satellite.ui.fragments.client_registration.RegisterClientFragment target) {
    target.etFirstName = null;
    target.etLastName = null;
    target.etEmail = null;
    target.tvCountry = null;
    target.tvRegion = null;
    target.etCity = null;
    target.tvCity = null;
    target.etPhone = null;
    target.tvBirthday = null;
    target.etDocument = null;
    target.etPassword = null;
    target.btnRegister = null;
    target.pbRegister = null;
    target.llRegion = null;
  }
}
