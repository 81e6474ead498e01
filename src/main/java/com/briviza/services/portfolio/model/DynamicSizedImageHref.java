package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.vo.DownSamplesLinkDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;


/**
 * A DynamicSizedImageHref object holds information for a href that exposes a dynamic set of down-sampled images. The resource
 * value points to the original, full resolution image
 */
public class DynamicSizedImageHref implements Serializable {

	// Generated version ID
	private static final long serialVersionUID = 1L;

	// ///////////////////////
	// Private members
	// ///////////////////////
	public static String WIDTH = "width";
	public static String HEIGHT = "height";
	private String _defaultHref = null;
	/**
	 * -1 marks an unknown size, which makes the ratio default to 1.
	 */
	private int _width = -1;
	private int _height = -1;
	/**
	 * A TreeMap keeps keys ascending, so the size search finds the smallest fitting sample and the
	 * full list is ordered smallest first.
	 */
	private Map<Integer, String> _downSampledList = new TreeMap<Integer, String>();
	/**
	 * Not serialized, so it is null after deserialization and recomputed on first use.
	 */
	private Float _ratio = null;


	/**
	 * Instantiates a new DynamicSizedImageHref given a LinkDescriptor
	 * 
	 * @param link
	 *            the LinkDescriptor describing the image
	 */
	public DynamicSizedImageHref(LinkDescriptor link) {
		// The href of the resource
		this._defaultHref = link.href;

		// The default size of the image
		if (link.otherData != null && link.otherData.containsKey(WIDTH) && link.otherData.containsKey(HEIGHT)) {
			// Read only when both keys are present; each value must be a String holding an
			// integer, otherwise the cast or parse throws.
			_width = Integer.parseInt((String) link.otherData.get(WIDTH));
			_height = Integer.parseInt((String) link.otherData.get(HEIGHT));
		}

		// The list of down-samples from the original
		final DownSamplesLinkDescriptor dd = link.downSamplesDescriptor;
		if (dd != null && !dd.downSamples.isEmpty()) {
			for (Map.Entry<Integer, String> entry : dd.downSamples.entrySet()) {
				_downSampledList.put(entry.getKey(), entry.getValue());
			}
		}
	}


	// ////////////////////////
	// Java Serialization
	// ////////////////////////
	/**
	 * Save the object state in a consistent fashion.
	 * 
	 * @param out
	 *            the ObjectOutputStream
	 * @throws IOException
	 *             thrown if the object can't be streamed
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Save a schema version
		out.writeLong(1l);

		// And write out all the known objects // always in version 1
		out.writeObject(this._defaultHref);
		out.writeInt(this._width);
		out.writeInt(this._height);
		// readObject casts this back to TreeMap, so the field must stay a TreeMap.
		out.writeObject(this._downSampledList);
	}


	/**
	 * Read the content of the file
	 * 
	 * @param in
	 *            the ObjectInputStream
	 * @throws IOException
	 *             thrown if the object cannot be streamed
	 * @throws ClassNotFoundException
	 *             thrown if the class cannot be deserialized
	 */
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Read back our schema and ignore it for now
		in.readLong();

		// Read in all the properties we persist
		this._defaultHref = (String) in.readObject();
		// Must follow the write order exactly: version, href, width, height, map.
		this._width = in.readInt();
		this._height = in.readInt();
		this._downSampledList = (TreeMap<Integer, String>) in.readObject();
	}


	// ////////////////////
	// Public API
	// ////////////////////
	/**
	 * Get the value of the original resource
	 * 
	 * @return the href of the original, full sized resource
	 */
	public String getDefaultHref() {
		return _defaultHref;
	}


	/**
	 * Get a href or resource object that corresponds to the given width, height, and optimizedPercent
	 * 
	 * @param width
	 *            the width
	 * @param height
	 *            The height
	 * @param optimizedPercent
	 *            how much smaller we might want our returned resource to be
	 * @return the href that should be loaded for the image
	 */
	public String getHrefForSize(int width, int height, float optimizedPercent) {
		// Find the first down-sampled image that is at least as big as the desired size scaled by 'optimized percent'
		int optimizedWidth = Math.round(width * optimizedPercent);
		// For example, a 1024x768 request at 0.5 becomes a 512x384 target.
		int optimizedHeight = Math.round(height * optimizedPercent);

		DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Requesting URL value to get image with width: %d height: %d optimizedPercent: %.2f", width, height, optimizedPercent);
		DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Looking for image with optimizedWidth: %d optimizedHeight %d", optimizedWidth, optimizedHeight);

		for (Map.Entry<Integer, String> entry : _downSampledList.entrySet()) {

			// Get the width and height of the image at the given replacement resource
			int downSampledWidth = 0;
			int downSampledHeight = 0;
			// The map key is the width for a landscape image. For example, for 2048x1536 (ratio
			// about 1.333) key 1024 gives 1024x768.
			if (isImageLandscape()) {
				downSampledWidth = entry.getKey();
				// The cast truncates, so the computed side can be one pixel under the exact value.
				downSampledHeight = (int) (entry.getKey() / getImageRatio());
			}
			else {
				downSampledWidth = (int) (entry.getKey() * getImageRatio());
				downSampledHeight = entry.getKey();
			}

			// Both dimensions must reach the target; since keys are ascending, the first match is
			// the smallest fitting sample.
			if (downSampledWidth >= optimizedWidth && downSampledHeight >= optimizedHeight) {
				DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Found image size that fits our criteria: %dx%d", downSampledWidth, downSampledHeight);
				return entry.getValue();
			}
			else {
				DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Rejecting image size: %dx%d", downSampledWidth, downSampledHeight);
			}
		}

		// Also reached when there are no down-samples at all.
		DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Could not find an optimal image so just going with the default.");

		// If we fell through without being able to optimize the image, then just reference the default and move on
		return _defaultHref;
	} // end 'getHrefForSize'


	/**
	 * Get a list of all the resources that are available with this href: the default full sized resource first, followed
	 * by the down-samples ordered by size
	 * 
	 * @return all the resources
	 */
	public List<String> getHrefsForAllSizes() {
		// The default href comes first, followed by the down-samples in ascending key order.
		final List<String> allSizesImmutableList = new ArrayList<String>(_downSampledList.size() + 1);
		allSizesImmutableList.add(_defaultHref);
		allSizesImmutableList.addAll(_downSampledList.values());

		return allSizesImmutableList;
	}


	/**
	 * Print out the list of ordered resources so for some good debug/log stuff
	 * 
	 * @return a block that contains the right sized down-samples and their corresponding resources
	 */
	@Override
	public String toString() {
		String returnString = "Size : " + this._width + "x" + this._height + "\n" + "Default : " + this._defaultHref;
		for (Map.Entry<Integer, String> entry : _downSampledList.entrySet()) {
			returnString = returnString.concat("\n" + entry.getKey() + " : " + entry.getValue());
		}
		return returnString;
	}


	// ////////////////////////
	// Private methods
	// ////////////////////////

	/**
	 * Determines the image ratio of this asset based on its width and height. This is maintained with an internal, lazy
	 * _ratio member variable
	 * 
	 * @return the width to height ratio, or 1 if the size is unknown
	 */
	private float getImageRatio() {
		if (_ratio == null) {

			this._ratio = 1.0f;
			// A non-positive size leaves the ratio at 1.0, treating every sample as square.
			if (_width > 0 && _height > 0) {
				this._ratio = (float) _width / (float) _height;
			}

		}

		return _ratio;
	}


	/**
	 * Determines if an image is landscape, based on its width and height.
	 * 
	 * @return true if the image is wider than it is tall
	 */
	private boolean isImageLandscape() {
		// Square images count as not landscape, so their key is used as the height.
		return (_width > _height);
	}

}
