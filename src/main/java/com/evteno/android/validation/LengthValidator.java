/*
 * Checks that a TextView's text length falls within inclusive bounds, 1 to 35 by default. If it
 * does not, it throws ValidationException with the configured message. The setters return this so
 * bounds can be chained before validate().
 */
package com.evteno.android.validation;

import android.widget.TextView;

public class LengthValidator {
    public static final int DEFAULT_MIN_LENGTH = 1;
    public static final int DEFAULT_MAX_LENGTH = 35;

    int minLength = DEFAULT_MIN_LENGTH;
    int maxLength = DEFAULT_MAX_LENGTH;

    TextView textView;
    String message;

    public LengthValidator(TextView view, String message) {
        this.textView = view;
        this.message = message;
    }

    public LengthValidator setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public LengthValidator setMinLength(int minLength) {
        this.minLength = minLength;
        return this;
    }

    public void validate() {
        String validationString = String.valueOf(textView.getText());

        // With the defaults, empty text (length 0) fails here, 35 characters pass and 36 fail
        // below; the bounds are not cross-checked, so a minimum above the maximum fails every
        // text.
        if (validationString.length() < minLength) {
            throwError();
        }

        if (validationString.length() > maxLength) {
            throwError();
        }
    }

    void throwError() {
        throw new ValidationException(message);
    }
}
