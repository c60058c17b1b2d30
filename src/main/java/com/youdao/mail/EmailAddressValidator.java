/*
 * Validates an auto-complete field's text as RFC 822 addresses: empty text passes, other text
 * passes when the tokenizer finds at least one token, and failing text is replaced with an empty
 * string.
 */
package com.youdao.mail;

import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.widget.AutoCompleteTextView;

public class EmailAddressValidator implements AutoCompleteTextView.Validator {
    @Override
    public boolean isValid(CharSequence text) {
        String str = text.toString();
        if (str == null || str.length() == 0) {
            return true;
        }
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(str);
        return tokens.length > 0;
    }

    @Override
    public CharSequence fixText(CharSequence invalidText) {
        return "";
    }
}
