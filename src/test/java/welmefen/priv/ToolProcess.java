package welmefen.priv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test help: runs a main class in a JVM of its own, in a working directory of the test's choice and
 * with this test run's class path, for the tools that end the JVM (System.exit) or read and write
 * files relative to the working directory.
 */
public final class ToolProcess {

	/** Exit status of the run, or -1 when it did not end in time and was stopped. */
	public final int status;
	/** What the run wrote to its standard output and error, together. */
	public final String output;

	private ToolProcess(int status, String output) {
		this.status = status;
		this.output = output;
	}

	/**
	 * Runs main with args in dir; headless sets java.awt.headless for the run.
	 */
	public static ToolProcess run(File dir, boolean headless, String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-Djava.awt.headless=" + headless);
		// each run is a new user: its preferences are kept in its folder
		cmd.add("-Djava.util.prefs.userRoot=" + dir.getAbsolutePath());
		cmd.add("-cp");
		cmd.add(classPath());
		cmd.add(main);
		for (String a : args)
			cmd.add(a);
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(dir);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		p.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		long end = System.currentTimeMillis() + 60000;
		byte[] buf = new byte[4096];
		while (System.currentTimeMillis() < end) {
			while (in.available() > 0) {
				int n = in.read(buf);
				if (n < 0)
					break;
				out.write(buf, 0, n);
			}
			if (p.waitFor(100, TimeUnit.MILLISECONDS))
				break;
		}
		if (p.isAlive()) {
			p.destroyForcibly();
			return new ToolProcess(-1, out.toString("UTF-8"));
		}
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return new ToolProcess(p.exitValue(), out.toString("UTF-8"));
	}

	/** This run's class path, with the entries of a launcher's own class loader added. */
	private static String classPath() throws Exception {
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		ClassLoader cl = ToolProcess.class.getClassLoader();
		if (cl instanceof URLClassLoader) {
			for (URL u : ((URLClassLoader) cl).getURLs()) {
				if ("file".equals(u.getProtocol()))
					cp.append(File.pathSeparator).append(new File(u.toURI()).getPath());
			}
		}
		return cp.toString();
	}
}
