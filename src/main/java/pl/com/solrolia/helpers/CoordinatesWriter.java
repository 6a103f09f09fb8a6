/*
 * Writes an XML-like file whose content is wrapped in a root element. openFile creates or
 * truncates the file and writes the opening tag, callers then append raw strings or bytes, and
 * closeFile writes the closing tag and closes the stream. If the stream could not be opened, every
 * write is dropped and returns false.
 */
package pl.com.solrolia.helpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CoordinatesWriter {

	private FileOutputStream fos = null;
	
	public void openFile (String path) {
		File file = new File(path);

		try {
			file.createNewFile();
		} catch (IOException e) {
			Logger.debug("File exists");
		}

		if (file.exists() && file.canWrite()) {
			try {
				// FileOutputStream truncates an existing file, so each openFile starts the
				// document afresh.
				fos = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		writeToFile("<root>");
	}
	
	public void closeFile () {
		writeToFile("\n</root>");
		
		try {
			if (fos != null)
				fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeToFile (String str) {
		// getBytes() encodes with the platform default charset.
		writeToFile(str.getBytes());
	}
	
	/**
	 * @return true if the bytes were written
	 */
	public boolean writeToFile (byte[] arg) {
		// Returns false when openFile could not open the stream, or on an IO error.
		boolean ret = false;
		if (fos == null)
			return ret;
		
		try {
			fos.write(arg);
			ret = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
    }
}
