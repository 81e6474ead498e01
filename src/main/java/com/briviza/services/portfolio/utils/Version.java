/*
 * Holds a three-part major.minor.revision version number. It can be parsed from dotted text,
 * printed in that form, compared, hashed and serialized. fromString fills the parts from left to
 * right and leaves any part it cannot fill at zero. compareTo orders versions by major, then
 * minor, then revision. Custom serialization writes a long marker followed by the three ints.
 */
package com.briviza.services.portfolio.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Simple versioning class. 
 */
public class Version implements Serializable, Comparable<Version> {
	
	private static final long serialVersionUID = 1L;

	private static final Pattern _versionParsePattern = Pattern.compile("\\.");

	private int _major;
	private int _minor;
	private int _revision;

	public Version() {
		this(0, 0, 0);
	}

	public Version(int major, int minor) {
		this(major, minor, 0);
	}
	
	public Version(int major, int minor, int revision) {
		_major = major;
		_minor = minor;
		_revision = revision;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof Version) {
			Version version = (Version) obj;
			result = version == this || _major == version._major && _minor == version._minor && _revision == version._revision;
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		int code = _major;
		code = 37 * code + _minor;
		// Example for 1.2.3: (1*37+2)*37+3 = 1446.
		return 37 * code + _revision;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("%d.%d.%d", _major, _minor, _revision);
	}
	
	public static Version fromString(String version) {
		Version result = new Version();
		// The pattern splits on literal dots, so "2.10" yields ["2","10"] and the result is
		// 2.10.0; any parts after the third are ignored.
		String[] numbers = _versionParsePattern.split(version);
		// A part that is not a number ends parsing but keeps the parts parsed before it: "3.x.1"
		// gives 3.0.0.
		try {
			if (numbers.length > 0) {
				result._major = Integer.parseInt(numbers[0]);
				if (numbers.length > 1) {
					result._minor = Integer.parseInt(numbers[1]);
					if (numbers.length > 2) {
						result._revision = Integer.parseInt(numbers[2]);
					}
				}
			}
		}
		catch (NumberFormatException ex) {
			// TODO Should we log this error?
		}
		return result;
	}

	@Override
	public int compareTo(Version another) {
		int result;
		if (_major != another._major) {
			// Only the sign matters to callers: comparing 2.0.0 with 1.9.9 gives 1, meaning this
			// version is newer.
			result = _major - another._major;
		}
		else if (_minor != another._minor) {
			result = _minor - another._minor;
		}
		else { // major and minor are equal so the revisions decide
			result = _revision - another._revision;
		}
		return result;
	}
	
	/**
	 * Java object serialization for handling class changes.
	 */
	private void writeObject(ObjectOutputStream output) throws IOException {
		// readObject must consume the same sequence, one long and then three ints; it reads the
		// long and discards it.
		output.writeLong(serialVersionUID);
		output.writeInt(_major);
		output.writeInt(_minor);
		output.writeInt(_revision);
	}
	/**
	 * Java object serialization for handling class changes.
	 */
	private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
		input.readLong();
		_major = input.readInt();
		_minor = input.readInt();
		_revision = input.readInt();
	}

}
