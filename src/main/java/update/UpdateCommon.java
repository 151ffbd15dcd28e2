/*
 * Reads and writes an application's local version number, kept as decimal text on the first line
 * of a file named after the application with the ".version" extension in a given directory. It
 * also loads the remote update description from a URL as a properties bundle, which
 * UpdateInformations parses. Every failure is reported as an UpdateException whose message names
 * the file or URL involved.
 */
package update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.PropertyResourceBundle;

public class UpdateCommon {
	protected static final String FILE_EXT_VERSION = ".version";
	protected static final String UPDATE_CONF_FILENAME = "update.conf";
	protected static final String UPDATER_FILENAME	= "Updater.jar";
	public static final String UPDATER_START_MESSAGE = "Updater started";

	/**
	 * Get current local version.
	 *
	 * @param currentDir current directory to find version file
	 * @param appName application name
	 * @return version
	 * @throws UpdateException something goes wrong
	 */
	protected int getLocalCurrentVersion(
			String currentDir,
			String appName)
			throws UpdateException {
		// For currentDir "/opt/demo" and appName "demo" this is "/opt/demo/demo.version".
		File versionFile = new File(currentDir
				+ File.separator
				+ appName
				+ FILE_EXT_VERSION);
		if (!versionFile.exists()) {
			throw new UpdateException("File [" + versionFile
					+ "] doesn't exist !");
		}
		// Stays -1 when the file is empty, since readLine then returns null and nothing is parsed.
		int version = -1;
		String line = null;
		LineNumberReader reader = null;
		try {
			reader = new LineNumberReader(new InputStreamReader(new FileInputStream(
					versionFile),
					"US-ASCII"));
			line = reader.readLine();
			if (line != null) {
				version = Integer.parseInt(line);
			}
		} catch (FileNotFoundException e) {
			throw new UpdateException("Problem in UpdateStarter.getLocalCurrentVersion");
		} catch (IOException e) {
			throw new UpdateException("Can't read ["
					+ versionFile
					+ "] -> " + e.toString());
		} catch (NumberFormatException e) {
			throw new UpdateException("Can't interpret ["
					+ versionFile
					+ "] -> read [" + line + "]");
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					throw new UpdateException("Can't close ["
							+ versionFile
							+ "] -> " + e.toString());
				}
			}
		}
		// This check comes after the read, so a readable but unwritable file holding a valid
		// number still fails.
		if (!versionFile.canWrite()) {
			throw new UpdateException("Haven't write access to file ["
					+ versionFile + "]");
		}
		return version;
	}

	protected UpdateInformations getUpdateInformations(URL updateFileURL) throws UpdateException {
		InputStream is = null;
		try {
			is = URLStreamHelper.openStream(updateFileURL);
			// The stream is read as properties text; parseResourceBundle interprets the keys.
			PropertyResourceBundle prb = new PropertyResourceBundle(is);
			return UpdateInformations.parseResourceBundle(updateFileURL, prb);
		} catch (IOException e) {
			throw new UpdateException("Can't parse URL ["+updateFileURL+"] -> "+e.toString());
		} finally {
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					throw new UpdateException("Can't close URL ["+updateFileURL+"] -> "+e.toString());
				}
			}
		}
	}

	/**
	 * Set new version to local file.
	 *
	 * @param newVersion version to set
	 * @throws UpdateException something goes wrong
	 */
	protected void setLocalCurrentVersion(
			String currentDir,
			String appName,
			int newVersion)
			throws UpdateException {
		File versionFile = new File(currentDir
									+ File.separator
									+ appName
									+ FILE_EXT_VERSION);
		PrintWriter writer = null;
		try {
			// This PrintWriter constructor creates or truncates the file; the number is written
			// with no trailing newline, which getLocalCurrentVersion still reads as one line.
			writer = new PrintWriter(versionFile,"US-ASCII");
			writer.write(Integer.toString(newVersion));
		} catch (FileNotFoundException e) {
			throw new UpdateException("Problem in UpdateStarter.setLocalCurrentVersion");
		} catch (IOException e) {
			throw new UpdateException("Can't write ["
									+versionFile
									+ "] -> "+e.toString());
		} finally {
			if(writer!=null){
				writer.close();
			}
		}
	}
}
