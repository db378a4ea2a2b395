/*
 * An EditText for layouts: its one constructor, the one inflation calls, ORs
 * TYPE_TEXT_FLAG_NO_SUGGESTIONS into the input type read from the XML attributes.
 */
package org.fendarel.satellite.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text field that asks the keyboard for no suggestions.
 */
public class NoSuggestionsEditText extends EditText {

    public NoSuggestionsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps the input type from the layout and only adds the no-suggestions flag.
        setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
}
