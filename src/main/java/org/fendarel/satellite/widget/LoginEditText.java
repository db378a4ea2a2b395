/*
 * A plain EditText subclass with only the two-argument constructor that layout inflation calls,
 * and no behaviour of its own.
 */
package org.fendarel.satellite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text field of the login and payment screens.
 */
public class LoginEditText extends EditText {

    public LoginEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
