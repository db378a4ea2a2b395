package org.fendarel.satellite.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text field that asks the keyboard for no suggestions.
 */
public class NoSuggestionsEditText extends EditText {

    public NoSuggestionsEditText(Context context) {
        super(context);
        disableSuggestions();
    }

    public NoSuggestionsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableSuggestions();
    }

    public NoSuggestionsEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        disableSuggestions();
    }

    /**
     * Keeps the input type from the layout and only adds the no-suggestions flag.
     */
    private void disableSuggestions() {
        setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }
}
