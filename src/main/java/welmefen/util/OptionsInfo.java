package welmefen.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/** A class to manage a file of options.
 */

public class OptionsInfo {
	private String file = null;
	private Hashtable<String, String> options = null;
	
	/**
	 * The stored text as an int, or fallback when it is not a number.
	 */
	public static int parseIntOption(String value, int fallback) {
		try {
			return Integer.parseInt(value);
		}
		catch (NumberFormatException nfe) {
			return fallback;
		}
	}

	public OptionsInfo() {
		options = new Hashtable<String, String>();
	}
	
	public OptionsInfo(String file) {
		options = new Hashtable<String, String>();
		this.file = file;
	}
	
	/** Removes all options.
	 */
	
	public synchronized void clearOptions() {
		options.clear();
	}
	
	/** Reads the options file named in getFile() and add each property to this object.
	 *  The file is composed of option=value pairs, one per line. This method does
	 *  not clear the current options, so it can be used to update the current options.
	 *  Lines that do not contain a "=" followed by a value are ignored. 
	 */
	
	public synchronized void readOptions() {
		if(file == null)
			return;
		try {
		  BufferedReader in = new BufferedReader(new FileReader(file));
		  try {
		    String line;
		    do {
		      line = in.readLine();
		      if(line != null) {
		        // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c". Lines with no
		        // '=' or with nothing after it are skipped. "=x" gives the empty key.
		        int weq = line.indexOf("=");
		        if((weq >= 0) && (weq < line.length() - 1)) {
		          String key = line.substring(0,weq);
		          String value = line.substring(weq+1);
			      // Later lines override earlier ones and any options already present.
			      options.put(key, value);
		        }
		      }
		    } while(line != null);
		  } finally {
		    in.close();
		  }
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
		}
	}
	
	/** Write out the options to the file named by getFile(). If the options
	 * can't be written, this method returns false.
	 */
	
	public synchronized boolean writeOptions() {
		if(file == null)
			return false;
		try {
		  File outfile = new File(file);
		  File outdir;
		  // A bare relative name has no parent of its own, so the parent is taken from the
		  // absolute path.
		  if(!outfile.isAbsolute())
			  outdir = outfile.getAbsoluteFile().getParentFile();
		  else
			  outdir = new File(outfile.getParent());
		  if(!outdir.isDirectory())
		    outdir.mkdirs();
		  PrintWriter out = new PrintWriter(new FileOutputStream(file));
		  String currKey = null;
		  Enumeration<String> e = options.keys();
		  // Hashtable enumeration order is unspecified, so line order in the file is arbitrary.
		  while(e.hasMoreElements()) {
		    currKey = e.nextElement();
		    out.println( currKey + "="  + options.get(currKey));
	      }
		  out.flush();
		  out.close();
		  if(out.checkError())
			  return false;
		} catch (Exception e) {
			// Any failure, including failing to create the directory or open the file, returns
			// false.
			return false;
		}
		return true;
	}
	
	public synchronized String getOption(String key) {
		return options.get(key);
	}
	
	public synchronized void setOption(String key, String value) {
		// A null value is ignored and leaves any previous value in place.
		if(value != null)
			options.put(key,value);
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}
	
	public boolean isEmpty() {
		return options.isEmpty();
	}
}
