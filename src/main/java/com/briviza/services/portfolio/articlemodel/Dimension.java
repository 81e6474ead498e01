package com.briviza.services.portfolio.articlemodel;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Width and height values.
 */
public class Dimension implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A null Dimension (0,0).
	 */
	public static final Dimension NULL = new Dimension();

	/**
	 * Width.
	 */
	public int width;
	/**
	 * Height.
	 */
	public int height;

	/**
	 * Default constructor, sets width and height to 0 (undefined).
	 */
	public Dimension()
	{
		this(0, 0);
	}

	/**
	 * Constructor.
	 *
	 * @param width  the width of the dimension.
	 * @param height the height of the dimension.
	 */
	public Dimension(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns true if this is a null Dimension (0,0).
	 */
	public boolean isNull()
	{
		// isNull and isValid are not opposites. (0,5) is neither null nor valid, and (-1,-1) is
		// also invalid.
		return width == 0 && height == 0;
	}

	/**
	 * Returns true if this is a valid dimension: width > 0 and height > 0.
	 */
	public boolean isValid()
	{
		return width > 0 && height > 0;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		if (o instanceof Dimension)
		{
			Dimension rhs = (Dimension) o;
			// Equal only when both width and height match. Null or non-Dimension arguments yield
			// false.
			result = rhs == this ||
					(width == rhs.width && height == rhs.height);
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		int result = width;
		// Example: 3x4 hashes to 37*3+4 = 115. Equal dimensions always produce equal hashes, as
		// equals requires.
		result = 37 * result + height;
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@SuppressLint("DefaultLocale")
    @Override
	public String toString()
	{
		// Produces, for example, "640x480".
		return String.format("%dx%d", width, height);
	}

	/**
	 * Writes the serial version followed by width and height.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeLong(serialVersionUID);
		out.writeInt(width);
		out.writeInt(height);
	}

	/**
	 * Reads the serial version followed by width and height.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// The leading version long is read and discarded. It must still be consumed so width and
		// height are read from the right position.
		in.readLong();
		width = in.readInt();
		height = in.readInt();
	}
}
