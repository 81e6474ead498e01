package com.briviza.services.portfolio.model;

import android.annotation.SuppressLint;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Represents a scroll position inside an Article. Fixed-layout articles record the unscaled pixel
 * offset along the scroll axis and the first, last and focused tile indexes; HTML articles record
 * the unscaled pixel offset and the scale factor it was taken at. A position can also be given as
 * a fraction of the focused tile, or as a percentage of the whole article, to be turned into
 * pixels once the article is laid out (see ScrollPositionOptions).
 */
public class ArticleScrollPosition extends ScrollPosition {
	private static final long serialVersionUID = 305L;

	/**
	 * The top of the first tile.
	 */
	public static final ArticleScrollPosition BEGINNING = new ArticleScrollPosition(0, 0, 0, 0);

	public enum ScrollPositionOptions {
		/** The pixel offset must be worked out again from the focus index and fraction offset. */
		FORCE_RECALCULATE_PIXELOFFSET
	}

	private int _pixelOffset = 0;
	/** NaN when unknown. */
	private float _scaleFactor = Float.NaN;
	/** Negative when unknown. */
	private int _firstIndex = -1;
	private int _lastIndex = -1;
	private int _focusIndex = 0;
	/** Fraction of the focus tile, or a percentage of the article when _isPercentage. */
	private double _fractionOffset = 0d;
	private boolean _isPercentage = false;
	private ScrollPositionOptions _options = null;

	/**
	 * A fixed-layout position: pixel offset plus the visible tile window and the focus tile.
	 */
	public ArticleScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex) {
		_pixelOffset = pixelOffset;
		_firstIndex = firstIndex;
		_lastIndex = lastIndex;
		_focusIndex = focusIndex;
	}

	/**
	 * An HTML article position: the unscaled pixel offset and the scale it was taken at. The tile
	 * window is unknown.
	 */
	public ArticleScrollPosition(int pixelOffset, float scaleFactor) {
		_pixelOffset = pixelOffset;
		_scaleFactor = scaleFactor;
	}

	/**
	 * A position still to be converted to pixels: the focus tile and the offset into it (a
	 * fraction), or with isPercentage a percentage of the whole article (the focus index is then
	 * worked out from it).
	 */
	public ArticleScrollPosition(int focusIndex, double fractionOffset, boolean isPercentage, ScrollPositionOptions options) {
		_focusIndex = focusIndex;
		_fractionOffset = fractionOffset;
		_isPercentage = isPercentage;
		_options = options;
	}

	public int getPixelOffset() {
		return _pixelOffset;
	}

	public float getScaleFactor() {
		return _scaleFactor;
	}

	public int getFirstIndex() {
		return _firstIndex;
	}

	public int getLastIndex() {
		return _lastIndex;
	}

	public int getFocusIndex() {
		return _focusIndex;
	}

	/**
	 * @return a percentage of the article if isPercentage(), else a fraction of the focus tile
	 */
	public double getFractionOffset() {
		return _fractionOffset;
	}

	public boolean isPercentage() {
		return _isPercentage;
	}

	/**
	 * @return the options, or null if none
	 */
	public ScrollPositionOptions getOptions() {
		return _options;
	}

	/**
	 * A known tile window must hold the focus tile, and the fraction offset must be a
	 * non-negative number. An unknown window (a negative index) is valid.
	 */
	@Override
	public boolean isValid() {
		if (_fractionOffset < 0 || Double.isNaN(_fractionOffset)) {
			return false;
		}
		if (_firstIndex < 0 || _lastIndex < 0) {
			return true;
		}
		return _firstIndex <= _focusIndex && _focusIndex <= _lastIndex;
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}

		final ArticleScrollPosition otherPosition = (other instanceof ArticleScrollPosition) ? (ArticleScrollPosition) other : null;
		return otherPosition != null
			&& otherPosition._pixelOffset == _pixelOffset
			&& Float.compare(otherPosition._scaleFactor, _scaleFactor) == 0
			&& otherPosition._firstIndex == _firstIndex
			&& otherPosition._lastIndex == _lastIndex
			&& otherPosition._focusIndex == _focusIndex
			&& Double.compare(otherPosition._fractionOffset, _fractionOffset) == 0
			&& otherPosition._isPercentage == _isPercentage
			&& otherPosition._options == _options;
	}

	/**
	 * Compares only the visible tile window.
	 */
	@Override
	public boolean equalsIntervalIndexWindow(ScrollPosition other) {
		boolean equal = false;
		if (other instanceof ArticleScrollPosition) {
			final ArticleScrollPosition articlePosition = (ArticleScrollPosition) other;
			equal = _firstIndex == articlePosition._firstIndex && _lastIndex == articlePosition._lastIndex;
		}
		return equal;
	}

	@Override
	public int hashCode() {
		int result = _pixelOffset;
		result = 31 * result + _firstIndex;
		result = 31 * result + _lastIndex;
		result = 31 * result + _focusIndex;
		return result;
	}

	/**
	 * All values are written after the serial version, the options by name ("" for none).
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// To allow for version checking
		out.writeLong(serialVersionUID);
		out.writeInt(_pixelOffset);
		out.writeFloat(_scaleFactor);
		out.writeInt(_firstIndex);
		out.writeInt(_lastIndex);
		out.writeInt(_focusIndex);
		out.writeDouble(_fractionOffset);
		out.writeBoolean(_isPercentage);
		out.writeUTF(_options == null ? "" : _options.name());
	}

	// Called when de-serialized
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The serial version is read and ignored
		in.readLong();
		_pixelOffset = in.readInt();
		_scaleFactor = in.readFloat();
		_firstIndex = in.readInt();
		_lastIndex = in.readInt();
		_focusIndex = in.readInt();
		_fractionOffset = in.readDouble();
		_isPercentage = in.readBoolean();
		final String options = in.readUTF();
		_options = Strings.isNullOrEmpty(options) ? null : ScrollPositionOptions.valueOf(options);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("%s: Offset: %d, Scale: %f, First: %d, Last: %d, Focus: %d, Fraction: %f, Percentage: %b, Options: %s",
				getClass().getSimpleName(), _pixelOffset, _scaleFactor, _firstIndex, _lastIndex, _focusIndex, _fractionOffset, _isPercentage, _options);
	}
}
