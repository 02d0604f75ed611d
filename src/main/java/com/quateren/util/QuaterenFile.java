package com.quateren.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class has static and member functions
 * to  do some file operations like create, copy etc..
 * To use any static function, call the class as follows
 *
 * <p>
 * rv = QuaterenFile.fileExists("/tmp/temp.txt");
 * </p>
 */
public class QuaterenFile {

	/**
	 * fd, fis and fos are set only by Open, used by Read and Write and released by Close, so Read
	 * needs readMode and Write needs writeMode or appendMode to have been given to Open first.
	 */
	private File fd = null;
	private FileInputStream fis = null;
	private FileOutputStream fos = null;

	/**
	 * Each mode is its own bit so modes can be or-ed, e.g. readMode | writeMode is 3.
	 */
	public final static int readMode = 0x01;
	public final static int writeMode = 0x02;
	public final static int appendMode = 0x04;

	public QuaterenFile() {
		fd = null;
	}

	/**
	 *  this function checks if the file exists or not and returns a boolean.
	 *  @param fileName filename to be searched.
	 *  @return <code>true</code>if file exists , otherwise false.
	 */

	public static boolean fileExists(String fileName) {
		// A null name surfaces as NullPointerException from new File and ends here as false, like
		// a SecurityException, so callers never see an exception.
		try {
			File fileObj = new File(fileName);
			if (fileObj == null) {
				return false;
			} else return fileObj.exists();
		} catch (NullPointerException ne) {
			return false;
		} catch (SecurityException se) {
			return false;
		}
	} // end of fileExists()

	/**
	 * This function deletes a file. works only on files and not directories.
	 * @param fileName name of the file to be deleted
	 * @return <code>true</code> if file was deleted , otherwise false.
	 */

	public static boolean deleteFile(String fileName) {
		try {
			File fileObj = new File(fileName);
			if (fileObj == null) {
				return false;
			} else {
				// isFile is false both for directories and for names that do not exist, so neither
				// is deleted and both give false.
				if (!fileObj.isFile())
					return false;
				else return fileObj.delete();
			}
		} catch (NullPointerException ne) {
			return false;
		} catch (SecurityException se) {
			return false;
		}
	} // end of deleteFile

	/**
	 * This function renames a file.
	 * @param file1  name of the file to be renamed
	 * @param file2 new name of the file.
	 * @param overwrite <code>true</code> if second file is to be overwritten if exists.
	 * @return <code>true</code> if file was renamed , otherwise false.
	 */

	public static boolean rename(String file1, String file2, boolean overwrite) {
		try {
			File file1Obj = new File(file1);
			File file2Obj = new File(file2);
			if (file1Obj == null || file2Obj == null) {
				return false;
			} else {
				// With overwrite an existing file2 is moved aside first and put back if renameTo
				// fails, so it is only removed once file1 has taken its place.
				if (overwrite && file1Obj.exists() && file2Obj.exists()) {
					File backup = File.createTempFile("ren", ".tmp", file2Obj.getAbsoluteFile().getParentFile());
					backup.delete();
					if (!file2Obj.renameTo(backup))
						return false;
					if (file1Obj.renameTo(file2Obj)) {
						backup.delete();
						return true;
					}
					backup.renameTo(file2Obj);
					return false;
				}
				return file1Obj.renameTo(file2Obj);
			}
		} catch (NullPointerException ne) {
			return false;
		} catch (SecurityException se) {
			return false;
		} catch (IOException ie) {
			return false;
		}
	} // end of rename

	/**
	 *  this function removes(deletes !) a file from the filesystem.
	 *  @param file filename to be deleted
	 *  @return <code>true</code> if file was deleted, otherwise false.
	 */

	public static boolean remove(String file) {
		try {
			File fileObj = new File(file);
			if (fileObj == null) {
				return false;
			} else {
				// Same rules as deleteFile: a directory or a missing name gives false.
				if (!fileObj.isFile())
					return false;
				else return fileObj.delete();
			}
		} catch (NullPointerException ne) {
			return false;
		} catch (SecurityException se) {
			return false;
		}
	} // end of remove

	/**
	 *  this function converts contents of file into(return) byte[].
	 *  @param fileName filename to be converted to byte[]
	 *  @return byte[] byte array of contents of file.
	 */

	public static byte[] fileToBytes(String fileName) {
		byte[] buf = null;
		try {
			ByteArrayOutputStream bArray = new ByteArrayOutputStream();
			// Any IOException, including a missing file, makes the result null rather than an
			// empty array.
			FileInputStream lfis = new FileInputStream(fileName);

			try {
				int b ;
				while ((b = lfis.read()) != -1) {
					bArray.write(b);
				}
			} finally {
				lfis.close();
			}
			buf = bArray.toByteArray();
		} catch (IOException e) {
			return null;
		}
		return buf;
	}

	/**
	 *  this function converts contents of file into(return) string.
	 *  @param fileName filename to be converted to string
	 *  @param binary true if file is binary else false.
	 *  @return string contents of file into string.
	 */

	public static String fileToString(String fileName, boolean binary) {
		String outStr = null;
		try {
			ByteArrayOutputStream bArray = new ByteArrayOutputStream();
			FileInputStream lfis = new FileInputStream(fileName);
			try {
				int b ;
				while ((b = lfis.read()) != -1) {
					bArray.write(b);
				}
			} finally {
				lfis.close();
			}
			// The bytes are decoded with the platform default charset.
			outStr = bArray.toString();
		} catch (IOException e) {
			return null;
		}
		return outStr;
	}

	/**
	 *  this function writes byte array content to a file.
	 *  @param content byte array content to be written to file.
	 *  @param fileName filename to be written to.
	 *  @return <CODE>true</code> if file was written 'properly'
	 */

	public static boolean bytesToFile(byte[] content, String fileName) {
		try {
			// An existing file is truncated, a missing one created; content must not be null,
			// since only IOException is turned into false.
			FileOutputStream lfos = new FileOutputStream(fileName);
			try {
				lfos.write(content);
			} finally {
				lfos.close();
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}


	/**
	 *  this function writes string content to a file.
	 *  @param content string content to be written to file.
	 *  @param fileName filename to be written to.
	 *  @param binary binary mode or text mode
	 *  @return <CODE>true</code> if file was written 'properly'
	 */

	public static boolean stringToFile(String content, String fileName,
			boolean binary) {
		try {
			FileOutputStream lfos = new FileOutputStream(fileName);
			try {
				// getBytes encodes with the platform default charset.
				lfos.write(content.getBytes());
			} finally {
				lfos.close();
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 *  this function returns the title of the file, without
	 * 	 the . extension or the path.
	 *  @param path full filepath.
	 *  @return <CODE>Title</code> of the file
	 */

	public static String getFileTitle(String path) {
		if (path == null) {
			return null;
		}

		// A backslash is searched first and a forward slash only when there is none, so
		// "a\b/c.txt" gives "b/c".
		int lastIndex = path.lastIndexOf(".");
		int beginIndex = 0;

		beginIndex = path.lastIndexOf("\\");
		if (beginIndex == -1)
			beginIndex = path.lastIndexOf("/");

		// With no separator and no dot the whole path comes back; "name.txt" gives "name".
		if(beginIndex==-1 && lastIndex==-1) {
			return path;
		}
		// a dot that belongs to a directory name is not an extension
		if (lastIndex == -1 || lastIndex < beginIndex) {
			return path.substring(beginIndex + 1);
		}

		// "C:\dir\name.txt" gives "name"; "dir/.profile" gives an empty string, since the dot
		// directly follows the separator.
		return path.substring(beginIndex + 1, lastIndex);
	}

	/**
	 *  this function returns the title of the file without its path.
	 *  @param path full filepath.
	 *  @return <CODE>title</code> of the file without its path.
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}

		int beginIndex = 0;

		beginIndex = path.lastIndexOf("\\");
		if (beginIndex == -1)
			beginIndex = path.lastIndexOf("/");

		if(beginIndex==-1) {
			return path;
		}

		// A path ending in a separator, e.g. "dir/", gives an empty string.
		return path.substring(beginIndex + 1);
	}


	/**
	 *  this function returns the path of the file without its name.
	 *  @param path full filepath.
	 *  @return <CODE>path</code> of the file without its name but with
	 *  any trailing slash.
	 */
	public static String getFileDir(String path) {
		if (path == null) {
			return null;
		}

		int beginIndex = 0;

		beginIndex = path.lastIndexOf("\\");
		if (beginIndex == -1)
			beginIndex = path.lastIndexOf("/");

		if(beginIndex==-1) {
			// A bare name with no separator has an empty directory.
			return "";
		}

		// The separator is kept: "/tmp/a.txt" gives "/tmp/".
		return path.substring(0, beginIndex + 1);
	}

	/**
	 *  this function duplicates a file.
	 *  @param file1 filename to be duplicated.
	 *  @param file2 name of the duplicate file.
	 *  @param binary type of file.
	 *  @return <CODE>true</code> if file was duplicated 'properly'
	 */
	public static boolean duplicateFile(String file1, String file2,
			boolean binary) {
		try {
			// The source is opened before the target, so a missing file1 leaves file2 untouched;
			// once both are open, file2 is truncated and copied one byte at a time.
			FileInputStream lfis = new FileInputStream(file1);
			try {
				FileOutputStream lfos = new FileOutputStream(file2);
				try {
					int b;
					while ((b = lfis.read()) != -1) {
						lfos.write(b);
					}
				} finally {
					lfos.close();
				}
			} finally {
				lfis.close();
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 *  Opens a file for operations.
	 *  @param fileName filename to be opened
	 *  @param mode type of mode in which to open the file
	 *  @return <CODE>true</code> if file was opened
	 */
	public boolean Open(String fileName, int mode) {
		try {
			fd = new File(fileName);
			if (fd == null)
				return false;
			// Each test is the same as a nonzero check, since the bit is compared with its own
			// value; a mode with none of these bits opens nothing and still returns true.
			if ((mode & readMode) == 1) {
				if (fis != null)
					fis.close();
				fis = new FileInputStream(fd);
			}
			if ((mode & writeMode) == 2) {
				if (fos != null)
					fos.close();
				fos = new FileOutputStream(fd);
			}
			// With writeMode also set, the file has already been truncated by the write stream,
			// which is closed and replaced by an appending one.
			if ((mode & appendMode) == 4) {
				if (fos != null)
					fos.close();
				String afp = fd.getAbsolutePath();
				fos = new FileOutputStream(afp, true);
			}
		} catch (NullPointerException ne) {
			return false;
		} catch (IOException ie) {
			return false;
		}
		return true;
	}

	/**
	 * Helper function for opened file.
	 *  @param buf character buffer to read into
	 *  @param count number of chars to be read
	 *  @return number of chars read , -1 on read error
	 */
	public int Read(byte[] buf, int count) {
		try {
			int i = 0;
			int b;
			// count is tested before read, so no byte past count is consumed; at end of file fewer
			// than count, or 0, come back, never -1.
			while (i < count && (b = fis.read()) != -1) {
				buf[i++] = (byte) b;
			}
			return i;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Helper function for opened file.
	 *  @param buf character buffer to write
	 *  @param count number of chars to be written
	 *  @return number of chars written , -1 on write error
	 */
	public int Write(byte[] buf, int count) {
		try {
			int i = 0;

			// On an error -1 is returned even if some bytes were already written.
			while (i < count)
				fos.write(buf[i++]);
			return i;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Closes the streams opened by Open.
	 */
	public void Close() {
		try {
			if (fis != null)
				fis.close();
			if (fos != null)
				fos.close();
		} catch (IOException e) {
		}
		fis = null;
		fos = null;
	}

	/**
	 * Helper function for opened file.
	 */
	public void Flush() {
	}

	/**
	 * Returns the last error
	 * @return Error code
	 */
	public int lastError() {
		return 0;
	}

} // end of class QuaterenFile
