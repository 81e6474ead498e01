package com.briviza.services.portfolio.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Purgeable;
import com.briviza.services.portfolio.model.vo.Resource;
import com.google.common.io.Files;
import com.google.common.net.UrlEscapers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.Collection;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Misc. file utility methods
 *
 */
@Singleton
public class FileUtils
{
	public enum DirectoryLocation
	{
		CACHE,
		FINAL,
		DATA;

		/**
		 * One lock per location, so threads creating directories under different locations do not
		 * block each other.
		 */
		public final Object directoryLock = new Object();
	}

	/**
	 * A list of all acceptable unicode normalization forms.
	 * This is used when a filename contains a character that cannot be reliable
	 * read as such on different devices. Unicode has several methods of creating
	 * the same character and within an application it is necessary to force a 
	 * particular normalization scheme.
	 */
	private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS =
			{ Normalizer.Form.NFD, Normalizer.Form.NFC };

	/**
	 * Units for displaying file size in a readable format.
	 */
	private static final String[] FILE_SIZE_UNITS = {
		MainApplication.getResourceString(R.string.units_bytes),
		MainApplication.getResourceString(R.string.units_kilobytes),
		MainApplication.getResourceString(R.string.units_megabytes),
		MainApplication.getResourceString(R.string.units_gigabytes),
		MainApplication.getResourceString(R.string.units_terabytes)
		};

	@Inject
	public FileUtils() {}

	/**
	 * Delete a file or directory, recursively. This should not be called on the
	 * main thread, since it may result in a lot of file system activity.
	 *
	 * @param path file or directory to delete
	 * @param fileFilter when set, only accepted files are deleted and directories are kept
	 * @return number of bytes deleted
	 */
	public long recursiveDelete(File path, FileFilter fileFilter)
	{
		if(path == null)
			throw new NullPointerException();

		long totalSize = 0;
		try
		{
			if (path.isDirectory())
			{
				File[] children = path.listFiles();
				if(children != null)
					for (File child : children)
					{
						// Checked before each child. isInterrupted does not clear the flag, so the
						// caller still sees the interrupt after the partial total is returned.
						if (Thread.currentThread().isInterrupted())
							throw new InterruptedException("recursiveDelete is interrupted");

						totalSize += recursiveDelete(child, fileFilter);
					}

				// With a filter set, directories are never removed, even if every file in them was
				// deleted.
				if(fileFilter == null)
					deleteFile(path);
			}
			else if(fileFilter == null || fileFilter.accept(path))
			{
				totalSize += path.length();
				if(!deleteFile(path))
					totalSize -= path.length();
			}
		}
		catch(InterruptedException e)
		{
			// Interrupted; stop deleting and return what was deleted so far.
		}
		return totalSize;
	}

	/**
	 * Delete a file.
	 *
	 * @param path
	 * @return true if the file was deleted, false else.
	 */
	public boolean deleteFile(File path)
	{
		boolean isDeleted = false;
		if(path != null)
		{
			// The file is first renamed to a unique filename and
			// then deleted under that name.

			File toFile = new File(path.getAbsolutePath() + System.currentTimeMillis());
			// A failed rename means nothing is deleted and false is returned. The new name is the
			// absolute path with the current millisecond time appended, e.g. "a.txt" becomes
			// "a.txt" followed by that number.
			if(path.renameTo(toFile))
			{
				isDeleted = toFile.delete();
			}
		}

		return isDeleted;
	}

	/**
	 * Wrapper for the File constructor.
	 *
	 * @param path
	 * @return new file
	 */
	public File createFile(String path)
	{
		return new File(path);
	}

	/**
	 * Create a file from the provided data and path.
	 *
	 * @param root
	 * @param path
	 * @return new file
	 */
	public File createFile(File root, String path)
	{
		return new File(root, path);
	}

	/**
	 * Append a relative path to the absolute path of the root.
	 *
	 * @param root
	 * @param path
	 * @return new file
	 */
	public File appendPathToFile(File root, String path)
	{
		// The separator is always inserted. A root of "/data" and a path of "x" give "/data/x",
		// and a path that starts with "/" gives a double separator.
		return createFile(root.getAbsolutePath() + File.separatorChar + path);
	}

	/**
	 * Check if the path exists.
	 *
	 * @param path
	 * @return true if the path exists
	 */
	public boolean pathExists(String path)
	{
		return new File(path).exists();
	}

	public boolean fileExists(File file)
	{
		return file.exists();
	}

	/**
	 * Normalize the Unicode of the given string. This forces the filename to use
	 * a standardized method of representing characters. 
	 * 
	 * This method assumes the characters that need normalization will be the
	 * same across the entire filename.
	 *
	 * @param filename
	 * @return a normalized form of the filename that exists, or the filename itself
	 */
	public String normalizeUnicodeInFilePath(String filename)
	{
		String normalizedFileName = filename;
		// Alternatives are tried only when the given path does not exist, and forms the string
		// already satisfies are skipped.
		if(!pathExists(normalizedFileName))
		{
			for (Normalizer.Form normalizationForm : UNICODE_NORMALIZATION_FORMS)
			{
				if(!Normalizer.isNormalized(normalizedFileName, normalizationForm))
				{
					String normalizedString = Normalizer.normalize(normalizedFileName, normalizationForm);
					if(pathExists(normalizedString))
					{
						return normalizedString;
					}
				}
			}
		}

		return normalizedFileName;
	}

	/**
	 * Get the directory size (path's length) recursively.
	 *
	 * @param path
	 * @return Length of files using storage
	 */
	public long getDirectorySize(File path)
	{
		long length = 0;

		// A missing path gives 0. Only file lengths are summed, and directory entries add nothing
		// themselves.
		if (path.exists())
		{
			File[] list = path.listFiles();

			if (list != null)
			{
				for (int i = 0; i < list.length; i++)
				{
					if (list[i].isDirectory())
					{
						length += getDirectorySize(list[i]);
					}
					else
					{
						length += list[i].length();
					}
				}
			}
		}

		return length;
	}

	/**
	 * Convert a file size represented in bytes, to a readable format with units
	 * (bytes, KB, MB, GB, TB).
	 *
	 * @param size
	 * @return Pair<String, String> <size, unit>: value, bytes, KB, MB, GB, TB
	 */
	public Pair<String, String> getReadableFileSize(long size)
	{
		Pair<String, String> readableSize;
		// Zero and negative sizes both give "0" with an empty unit.
		if (size <= 0)
			readableSize = new Pair<String, String>("0", "");
		else
		{
			// Picks the power of 1024. For example, 1536 gives log10(1536)/log10(1024) ≈ 1.06, so
			// 1, and 1536/1024 = 1.5 is shown as "1.5" with the kilobytes unit.
			final int unitOfMeasuring = (int) (Math.log10(size) / Math.log10(1024));
			// Grouped thousands with at most one decimal, e.g. 1023.0 gives "1,023".
			DecimalFormat dec = new DecimalFormat("#,##0.#");
			readableSize = new Pair<String, String>(dec.format(size / Math.pow(1024, unitOfMeasuring)), FILE_SIZE_UNITS[unitOfMeasuring]);
		}
		return readableSize;
	}

	/**
	 * Check if the file is available for writing.
	 *
	 * @param file
	 * @return true if the storage state of the file is MEDIA_MOUNTED, or if it is
	 * MEDIA_UNKNOWN and {@code File.canWrite()} returns true.
	 */
	public boolean canWriteCompat(File file)
	{
		if (file == null)
			return false;
		String storageState = EnvironmentCompat.getStorageState(file);
		// A mounted volume is enough. An unknown state falls back to the file's own write
		// permission.
		if (Environment.MEDIA_MOUNTED.equals(storageState)
				|| (Environment.MEDIA_UNKNOWN.equals(storageState) && file.canWrite()))
			return true;
		return false;
	}

	/**
	 * Builds a File object for the combined values.
	 *
	 * @param context
	 * @param nodes
	 *            list of path elements.
	 * @return the file object.
	 */
	public File buildPath(File context, String... nodes)
	{
		File prefix = context;
		for (String node : nodes)
		{
			// With a null context, the first node becomes the root of the path. With no nodes, the
			// context is returned unchanged.
			if (prefix == null)
				prefix = new File(node);
			else
				prefix = new File(prefix, node);
		}

		return prefix;
	}

	/**
	 * Creates directories up to the root file object.
	 * 
	 * Thread synchronization ensures only one thread will create directories for 
	 * the provided thread lock. We do this because if thread B calls ensureDirExists
	 * after thread A has created directory \cache, but before thread A has created
	 * \cache\products, thread B will return true and later try to use the folder
	 * even though is has not been fully initialized. Thread locks prevent this
	 * situation.
	 *
	 * @param dir
	 *            the directory to be validated.
	 * @return null when the folder couldn't be created; otherwise the reference
	 *         to the directory-File object is returned.
	 */
	public File ensureDirExists(File dir, DirectoryLocation directory)
	{
		// Directory creation under one location is serialised, so no thread sees a partly created
		// tree from another thread holding the same lock.
		synchronized (directory.directoryLock)
		{
			// If mkdirs fails but the directory exists, dir is still returned.
			if (!dir.exists() && !dir.mkdirs())
			{
				// Check existence again in case some other thread got in between !dir.exists() and
				// dir.mkdirs() and created the folder.
				if (!dir.exists())
				{
					DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", dir);
					return null;
				}
			}
		}
		return dir;
	}

	public String readFirstLine(File file, Charset charset) throws IOException
	{
		return Files.readFirstLine(file, charset);
	}

	/**
	 * Creates or overwrites the provided file with the provided bytes.
	 * @param theFilesBytes
	 * @param resourceFile
	 */
	public void write(final byte[] theFilesBytes, File resourceFile) throws IOException
	{
		// Replaces any existing content of the file.
		Files.write(theFilesBytes, resourceFile);
	}

	/**
	 * Creates the provided file, if it does not already exist. Does not write to it.
	 * @param resourceFile
	 */
	public void touch(File resourceFile) throws IOException
	{
		Files.touch(resourceFile);
	}

	/**
	 * Get the available space in bytes on the external storage.
	 * @return the available space in bytes
	 */
	public long getAvailableSpaceOnSdCard()
	{
		File external = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(external.getPath());
		return stat.getAvailableBytes();
	}

	/**
	 * Copies the source file to the destination file.
	 * @param src
	 * @param dst
	 * @throws IOException
	 */
	public void copy(File src, File dst) throws IOException
	{
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		try
		{
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			// Copies from offset 0 for the source's size at the time of the call.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
		finally
		{
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	/**
	 * Searches for matching resources between 2 purgeables. This matching is based on the
	 * MD5 checksum and the byte length.
	 *
	 * @param sourcePurgeable Purgeable with source data
	 * @param sourceResourceMap Map of source resources
	 * @param hrefSourceFrontTrim amount of trimmed characters from source href
	 * @param destinationPurgeable Purgeable with destination data
	 * @param destinationResources List of destination resources
	 * @param hrefDestinationFrontTrim amount of characters trimmed from destination href
	 * @return true if copied at least one file, false else.
	 * @throws IOException
	 */
	public boolean copyMatchingResourcesBetweenPurgeables(Purgeable sourcePurgeable, HashMap<String, Resource> sourceResourceMap, int hrefSourceFrontTrim, Purgeable destinationPurgeable, Collection<Resource> destinationResources, int hrefDestinationFrontTrim) throws IOException
	{
		DpsLog.v(DpsLogCategory.DOWNLOAD, "Copying files between two versions of a purgeable. Source purgeable %s has %d files and %d trim. Destination purgeable is %s and has %d files to compare and %d trim.", sourcePurgeable.getLocalStorageId(), sourceResourceMap.size(), hrefSourceFrontTrim, destinationPurgeable.getLocalStorageId(), destinationResources.size(), hrefDestinationFrontTrim);

		//Create a file object for the root directory of each product
		final String sourcePurgeableBasePath = sourcePurgeable.getRoot().getAbsolutePath();
		final String destinationPurgeableBasePath = destinationPurgeable.getRoot().getAbsolutePath();
		boolean didCopyAtLeastOne = false;

		//Iterate through each of the passed in resources
		for (Resource destinationResource : destinationResources)
		{
			//Create resource's File object
			final String relativePath = destinationResource.href.substring(hrefDestinationFrontTrim);
			// Joined with no separator, so the trimmed href has to supply any leading "/".
			File destinationFile = createFile(destinationPurgeableBasePath + relativePath);

			//If the resource does not exist locally, then attempt to find a local copy.
			if(!destinationFile.exists())
			{
				// Is there an identical resource in the source purgeable?
				Resource matchingSourceResource = sourceResourceMap.get(destinationResource.md5);
				if (matchingSourceResource != null)
				{
					//Build file object for the path to the local resource file
					final String sourceRelativePath = matchingSourceResource.href.substring(hrefSourceFrontTrim);
					File sourceLocalFile = createFile(sourcePurgeableBasePath + sourceRelativePath);

					// Verify that the source file exists, is of the correct byte length, and
					// checks match against the destination
					boolean isCopy = sourceLocalFile.exists()
							&& (sourceLocalFile.length() == matchingSourceResource.length)
							&& (matchingSourceResource.length == destinationResource.length);

					//If we found the matching resource, then copy it to the right location
					if (isCopy)
					{
						DpsLog.v(DpsLogCategory.ENTITY_DOWNLOAD, "Copying matching resource \"%s\" from \"%s\" to \"%s\".", destinationResource.href, sourceLocalFile, destinationFile);

						// Creates missing parent directories before the copy opens the destination
						// for writing.
						destinationFile.getParentFile().mkdirs();
						FileUtils.this.copy(sourceLocalFile, destinationFile);
						didCopyAtLeastOne = true;
					}
				}
			}
		}

		return didCopyAtLeastOne;
	}

	public void moveFile(File fromFile, File toFile) throws IOException
	{
		Files.move(fromFile, toFile);
	}

	/**
	 * Get a buffered OutputStream that appends to a file. 
	 * 
	 * @throws FileNotFoundException
	 */
	public OutputStream createFileOutputStream(File outputFile) throws FileNotFoundException
	{
		// Opens in append mode, so existing bytes are kept and new writes go after them.
		return new BufferedOutputStream(new FileOutputStream(outputFile, true));
	}

	/**
	 * Escapes unsafe characters of a path with the URL fragment escaper.
	 *
	 * Path slashes "/" are not escaped.
	 *
	 * @param path
	 * @return escaped path
	 */
	public String getEscapedPath(String path)
	{
		// Example: "a b.pdf" becomes "a%20b.pdf", and "/" stays as it is.
		return UrlEscapers.urlFragmentEscaper().escape(path);
	}
}
