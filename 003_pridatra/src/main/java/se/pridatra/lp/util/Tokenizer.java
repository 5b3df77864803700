/*
 * Splits a string on one separator character, which is a comma unless another is given, and
 * returns empty tokens between adjacent separators. Position -1 marks that the last token has been
 * returned.
 */
package se.pridatra.lp.util;

import java.util.NoSuchElementException;

public class Tokenizer
{
    private char separator = ',';
    private String text = null;
    private int position = 0;

    public boolean hasMoreTokens()
    {
        return position != -1;
    }

    public String nextToken()
    {
        String token = null;
        // Example: "a,,b" yields "a", "", "b". An empty text yields one empty token before
        // hasMoreTokens turns false.
        if (position < 0)
            throw new NoSuchElementException();
        int pos = text.indexOf(separator, position);

        if (pos == -1)
        {
            if (position >= 0)
            {
                token = text.substring(position);
                position = -1;
            }
            else
                throw new NoSuchElementException();
        }
        else
        {
            token = text.substring(position, pos);
            position = pos + 1;
        }

        return token;
    }

    /**
     * Resets scanning, so one tokenizer can be reused for several strings.
     */
    public void setText(String text)
    {
        this.text = text;
        this.position = 0;
    }

    public Tokenizer()
    {
        super();
    }

    public Tokenizer(String text, char delimeter)
    {
        this(delimeter);
        setText(text);
    }

    public Tokenizer(char separator)
    {
        super();
        this.separator = separator;
    }
}
