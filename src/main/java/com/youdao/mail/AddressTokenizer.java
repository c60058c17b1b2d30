package com.youdao.mail;

import android.text.util.Rfc822Tokenizer;

/**
 * Splits address lists into RFC 822 tokens. It is the platform's Rfc822Tokenizer under the name
 * the address helpers use, so the same class also serves as the tokenizer of the recipient
 * fields.
 */
public class AddressTokenizer extends Rfc822Tokenizer {
}
