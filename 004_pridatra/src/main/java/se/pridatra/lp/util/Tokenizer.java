package se.pridatra.lp.util;

import java.util.NoSuchElementException;

/**
 * Splits text on a single delimiter character and keeps empty tokens. For example, "a,,b" gives
 * "a", "", "b", and "a," gives "a", "".
 */
public class Tokenizer {

    private String text = null;
    private int position = 0;
    private char delimiter = ',';

    public Tokenizer() {
    }

    public Tokenizer(char delimiter) {
        this.delimiter = delimiter;
    }

    public Tokenizer(String text, char delimiter) {
        this(delimiter);
        setText(text);
    }

    public void setText(String text) {
        this.text = text;
        // setText must be called before nextToken. Position -1 marks the text as used up.
        position = 0;
    }

    /**
     * Returns the next token in the text.
     * @return next token, as a String
     * @throws NoSuchElementException if there are no more tokens
     */
    public String nextToken() {
        if (position < 0) {
            throw new NoSuchElementException();
        }
        int endPos = text.indexOf(delimiter, position);
        String token = null;
        if (endPos == -1) {
            if (position < 0) {
                throw new NoSuchElementException();
            }
            // The last token is whatever follows the final delimiter. Empty text yields one empty
            // token.
            token = text.substring(position);
            position = -1;
        }
        else {
            token = text.substring(position, endPos);
            position = endPos + 1;
        }
        return token;
    }

    /**
     * Returns true if there are more tokens.
     */
    public boolean hasMoreTokens() {
        // This is true right after setText, even for empty text.
        return position != -1;
    }
}
