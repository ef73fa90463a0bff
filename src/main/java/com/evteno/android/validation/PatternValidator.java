/*
 * Throws ValidationException with the configured message unless the whole text consists of
 * letters, digits, underscores, dots, plus signs, hyphens or apostrophes.
 */
package com.evteno.android.validation;

import android.widget.TextView;

public class PatternValidator {
    String pattern = "^[A-Za-z0-9_\\.\\+\\-\\']+";

    TextView textView;
    String message;

    public PatternValidator(TextView view, String message) {
        this.textView = view;
        this.message = message;
    }

    public void validate() {
        String validationString = String.valueOf(textView.getText());

        // matches needs the whole string to match, so "a b" fails at the space, and empty text
        // fails because + needs at least one character.
        if (!validationString.matches(pattern)) {
            throwError();
        }
    }

    void throwError() {
        throw new ValidationException(message);
    }

    public static void main(String [] args ) {
    }
}
