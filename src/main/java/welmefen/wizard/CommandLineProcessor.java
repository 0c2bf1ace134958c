package welmefen.wizard;

import com.telberen.koij.SystemInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import welmefen.util.ApplicationInfo;

/**
 * Command line parser.
 */
public class CommandLineProcessor {

	static String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	Hashtable<String, String> cmdline_opts;	// key, value pairs as strings
	URL basepath = null;	// absolute path to work directory


	/**
	 * Constructor for command line arguments.
	 * @param base the base path for the current directory (the wizard's home).
	 * @param args the string array of arguments, from the main routine.
	 */
	public CommandLineProcessor(final URL base, final String[] args) {
		setBasePath(base);
		setArgs(args);
	}


	/** 
	 * Parse the command line. Arguments are specified as "-key value"
	 * where the hyphen before the key is required and order is not significant.
	 * Arguments without a leading hyphen are stored under the empty key.
	 * @param args list of command line arguments
	 */
	public void setArgs(final String[] args) {
		cmdline_opts = new Hashtable<String, String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-")) {
				// processing keywords
				if (i + 1 < args.length) {
					final String key = args[i].substring(1).toLowerCase();
					final String value = args[i + 1];
					cmdline_opts.put(key, value);
					i++;
				}
			} else {
				cmdline_opts.put("", args[i]);
			}
		}
	}


	/**
	 * Sets the base path to use for reading input files.
	 * @param base the absolute URL to the base path.
	 */
	public void setBasePath(final URL base) {
		basepath = base;
	}


	/**
	 * Gets the named string from the command line if present,
	 * otherwise the default is used.
	 * @param name the parameter.
	 * @param defaultValue the default value.
	 * @return the matching argument on the command line, or default if not found.
	 * @throws ParameterException if the value falls outside of the specified range.
	 */
	public String getString(final String name, final String defaultValue) throws ParameterException {
		String result = getParameter(name);
		// downcase for compare
		if (null != result &&
		   (name.equals("align") || name.equals("valign") || name.equals("colorspace") ||
			   name.equals("delims") || name.equals("imgtype") || name.equals("quality") ||
			   name.equals("namespace") || name.equals("outtype")) ) {
			result = result.toLowerCase();
		}
		if (null != result && (!result.equals(""))) {
			if (name.equals("align") &&
				(!(	result.equals("left") || result.equals("center") || result.equals("middle") || result.equals("right")))) {
				throw new ParameterException(name, result);
			} else if (name.equals("valign") &&
							(!(result.equals("top") || result.equals("center") || result.equals("middle") || result.equals("baseline") || result.equals("bottom")))) {
				throw new ParameterException(name, result);
			} else if (name.equals("colorspace") &&
							(!(result.equals("colors") || result.equals("grayscale")))) {
				throw new ParameterException(name, result);
			} else if (name.equals("delims") &&
							(!(result.equals("webtex") || result.equals("mathml") || result.equals("auto")))) {
				throw new ParameterException(name, result);
			} else if (name.equals("imgtype") &&
							(!(result.equals("none") || result.equals("jpeg") || result.equals("gif") || result.equals("png")))) {
				throw new ParameterException(name, result);
			} else if (name.equals("quality") &&
							(!(result.equals("excellent") || result.equals("verygood") || result.equals("good") || result.equals("notsogood")))) {
				throw new ParameterException(name, result);
			} else if (name.equals("namespace") &&
							(!(result.equals("none") || result.equals("mozilla") || result.equals("viewercontrol") || result.equals("mathplayer") || result.equals("techexplorer") || result.equals("stylesheet")))) {
				throw new ParameterException(name, result);
			} else if (name.equals("outtype") &&
							(!(result.equals("applets") || result.equals("mathml_applets") || result.equals("mathml_only") || result.equals("images_only")))) {
				throw new ParameterException(name, result);
			}
		}
		return result != null && !result.equals("") ? result : defaultValue;
	}


	/**
	 * Gets the named integer from the command line if present,
	 * otherwise the default is used.
	 * @param name the parameter.
	 * @param defaultValue the default value.
	 * @return the matching argument on the command line, or default if not found.
	 * @throws ParameterException if the value is not an integer.
	 */
	public int getInteger(final String name, final int defaultValue) throws ParameterException {
		final String parameterString = getParameter(name);
		int result;
		if (parameterString != null) {
			try {
				result = Integer.parseInt(parameterString);
			} catch (final NumberFormatException e) {
				throw new ParameterException(name, parameterString);
			}
		} else {
			result = defaultValue;
		}
		return result;
	}


	/**
	 * Gets the named true/false from the command line if present,
	 * otherwise the default is used.
	 * @param name the parameter to search for in the list.
	 * @param defaultValue the default value.
	 * @return the matching argument on the command line, or default if not found.
	 * @throws ParameterException if the value is neither true nor false.
	 */
	public boolean getBoolean(final String name, final boolean defaultValue) throws ParameterException {
		final String parameterString = getParameter(name);
		boolean result;
		if (parameterString != null) {
			if ("false".equals(parameterString.toLowerCase())) {
				result = false;
			} else if ("true".equals(parameterString.toLowerCase())) {
				result = true;
			} else {
				throw new ParameterException(name, parameterString);
			}
		} else {
			result = defaultValue;
		}
		return result;
	}


	/**
	 * Gets the named double from the command line if present,
	 * otherwise the default is used.
	 * @param name the parameter to search for in the list.
	 * @param defaultValue the default value.
	 * @return the matching argument on the command line, or default if not found.
	 * @throws ParameterException if the value is not a plain decimal number.
	 */
	public double getDouble(final String name, final double defaultValue) throws ParameterException {
		final String parameterString = getParameter(name);
		double result;
		if (parameterString != null) {
			try {
				DigitCheck.check(parameterString);
				result = Double.valueOf(parameterString).doubleValue();
			} catch (final NumberFormatException e) {
				throw new ParameterException(name, parameterString);
			}
		} else {
			result = defaultValue;
		}
		return result;
	}


	/**
	 * Gets the named URL from the command line if present,
	 * otherwise the default is used.
	 * The value can be a complete URL, a file path, or a relative name.
	 * @param name the parameter to search for in the list.
	 * @param defaultValue the default value.
	 * @return the matching argument on the command line, or default if not found.
	 * @throws ParameterException if the value is not a URL or file reference.
	 */
	public URL getURL(final String name, final URL defaultValue) throws ParameterException {
		final String value = getParameter(name);
		URL result = null;
		// dos, windows or unix name?
		boolean isdrive = false;
		if (value != null && !value.equals("")) {
			try {
				result = new URL(value);
			} catch (final MalformedURLException malformed) {
				try {
					// look for "x:\" which is windows
					isdrive = (abc.indexOf(value.toUpperCase().charAt(0)) != -1) &&
						value.charAt(1) == ':' && ApplicationInfo.FILE_SEPARATOR.charAt(0) == value.charAt(2) &&
						SystemInfo.OS_NAME.startsWith("windows");
				} catch (final StringIndexOutOfBoundsException indexError) {
					isdrive = false;
				}
				if (isdrive || ApplicationInfo.FILE_SEPARATOR.charAt(0) == value.charAt(0)) {
					try {
						result = new URL("file:" + value);
					} catch (final MalformedURLException malformedAbsolute) {
						throw new ParameterException(name, value);
					}
				} else {
					try {
						// a relative link
						if (basepath != null) {
							result = new URL("file:" + basepath.getFile()
								+ "/" + value);
						}
					} catch (final MalformedURLException malformedRelative) {
						throw new ParameterException(name, value);
					}
				}
			}
		} else {
			result = defaultValue;
		}
		return result;
	}


	/** 
	 * Get the string value of the parameter, if found.
	 */
	private String getParameter(final String parameterName) {
		return cmdline_opts.get(parameterName.toLowerCase());
	}
}
