/*
 * Binds LoginFragment's login views to its fields and wires listeners that call its handler
 * methods. inject looks up each view by id through the finder, which requires the view to exist,
 * casts it to the field's type and attaches an anonymous listener that forwards to the target.
 * Only four views are stored in fields; the four clickable views just get click listeners. reset
 * nulls those four fields so the fragment keeps no view references.
 */
package org.fendarel.satellite.ui.fragments;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import org.fendarel.satellite.R;
import org.fendarel.satellite.widget.LoginEditText;

public class LoginFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final org.fendarel.satellite.ui.fragments.LoginFragment target, Object source) {
    View view;
    // The description string names the field and method tied to this id, so a missing view can be
    // reported clearly.
    view = finder.findRequiredView(source, R.id.etLogin, "field 'etLogin' and method 'onTouchPasswordField'");
    target.etLogin = (LoginEditText) view;
    // The MotionEvent is dropped and only the view is forwarded; the handler's boolean becomes the
    // listener's result, so true consumes the touch.
    view.setOnTouchListener(
      new View.OnTouchListener() {
        @Override
        public boolean onTouch(
            android.view.View p0,
            android.view.MotionEvent p1
        ) {
          return target.onTouchPasswordField(p0);
        }
      });
    // The password field shares the login field's touch handler.
    view = finder.findRequiredView(source, R.id.etLoginPassword, "field 'etPassword' and method 'onTouchPasswordField'");
    target.etPassword = (LoginEditText) view;
    view.setOnTouchListener(
      new View.OnTouchListener() {
        @Override
        public boolean onTouch(
            android.view.View p0,
            android.view.MotionEvent p1
        ) {
          return target.onTouchPasswordField(p0);
        }
      });
    target.llLoginFields = (LinearLayout) finder.findRequiredView(source, R.id.llLoginFields, "field 'llLoginFields'");
    // Only the new checked state is forwarded, not the button.
    view = finder.findRequiredView(source, R.id.testEnvSwitcher, "field 'envSwitcher' and method 'onEnvSelectorStateChanged'");
    target.envSwitcher = (Switch) view;
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(
            android.widget.CompoundButton p0,
            boolean p1
        ) {
          target.onEnvSelectorStateChanged(p1);
        }
      });
    view = finder.findRequiredView(source, R.id.btnLogin, "method 'onLoginButtonClick'");
    // DebouncingOnClickListener filters repeated rapid clicks before calling doClick, so a double
    // tap does not start two logins.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
            android.view.View p0
        ) {
          target.onLoginButtonClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btnRegisterClient, "method 'onRegisterButtonClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
            android.view.View p0
        ) {
          target.onRegisterButtonClick();
        }
      });
    view = finder.findRequiredView(source, R.id.tvRecoverPassword, "method 'onRecoverButtonClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
            android.view.View p0
        ) {
          target.onRecoverButtonClick();
        }
      });
    view = finder.findRequiredView(source, R.id.ivAbout, "method 'onAboutIconClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
            android.view.View p0
        ) {
          target.onAboutIconClick();
        }
      });
  }

  /**
   * Listeners stay attached to the views; only the fragment's references are cleared.
   */
  public static void reset(org.fendarel.satellite.ui.fragments.LoginFragment target) {
    target.etLogin = null;
    target.etPassword = null;
    target.llLoginFields = null;
    target.envSwitcher = null;
  }
}
