package se.pridatra.lp.util;

import java.util.NoSuchElementException;

/**
 *	This class performs functions similar to the java.util.StringTokenizer
 *	class, splitting a string on a single delimiter character.
 */
public class Tokenizer
{
	private String input = null;
	/**
	 * -1 means the last token has already been returned.
	 */
	private int position = 0;
	private char delimiter = ',';

	public Tokenizer() {}

	public Tokenizer(char delim)
	{
		delimiter = delim;
	}

	/**
	 *	Sets both input string and delimiter for the Tokenizer.
	 *
	 *	@param str string to split
	 *	@param delim single char to use as delimiter
	 */
	public Tokenizer(String str, char delim)
	{
		this(delim);
		setInput(str);
	}

	/**
	 *	Resets and sets new input string for the Tokenizer. Also resets the
	 *	position within that string to the beginning.
	 *	@param str new input string. A null string causes an exception when the next token is read.
	 */
	public void setInput(String str)
	{
		input = str;
		position = 0;
	}

	/**
	 *	Get next field from the string, between the delimiters.
	 *	@return portion of the string, terminated by a delimiter
	 *	@throws NoSuchElementException if the end of the string is reached
	 */
	public String nextToken()
	{
		// The text after the last delimiter is always one more token, even when empty. "a,b,"
		// yields "a", "b" and "". An empty input yields one empty token.
		if (position < 0)
			throw new NoSuchElementException();
		int pos = input.indexOf(delimiter, position);
		String out = null;
		if (pos == -1)
		{
			if (position < 0)
				throw new NoSuchElementException();
			out = input.substring(position);
			position = -1;
		}
		else
		{
			out = input.substring(position, pos);
			position = pos + 1;
		}
		return out;
	}

	/*
	 *	Has more tokens in string?
	 *	@return false if the end of the string is reached.
	 */
	public boolean hasMoreTokens()
	{
		// Stays true until the token after the last delimiter has been read.
		return position != -1;
	}

	/**
	 *	Convert next token to int. An exception will be thrown if the number is of the wrong type.
	 *	@return the next field in the string, as an int.
	 */
	public int nextInt()
	{
		return Integer.parseInt(nextToken());
	}

	/**
	 *	Convert next token to int. If the string is empty, the default value will be returned.
	 *	An exception will be thrown if the number is of the wrong type.
	 *
	 *	@param defaultValue int value to be set if token length is zero
	 *	@return the next field in the string, as an int, or defaultValue if the token is zero-length
	 */
	public int nextIntOrDefault(int defaultValue)
	{
		// "5,,7" yields 5, then defaultValue, then 7.
		String token = nextToken();
		if (token.length() > 0)
			return Integer.parseInt(token);
		else
			return defaultValue;
	}
}
