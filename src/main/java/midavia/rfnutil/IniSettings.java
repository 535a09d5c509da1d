/*
 * Holds the program's key/value settings as a lazily created singleton backed by the file named by
 * GeneralUtil.confFile(). Loading decodes braced lines and skips blanks and # comments. put()
 * marks the settings dirty, and refresh() saves pending changes before reloading. Saving merges
 * the changes into the existing lines, keeping their order and comments, and appends new keys.
 * isModifiedExternally() reloads when there are unsaved changes or the file's timestamp has moved.
 */
package midavia.rfnutil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import midavia.common.TextCodec;

public class IniSettings {

	private static IniSettings instance;

	/**
	 * Setting that, when FLAG_BYTE is negative, decides whether saved lines are encoded.
	 */
	private final String encodeKeyName = "iniFileEncode";
	private Properties properties;
	private File file;
	private String filePath;
	private long lastModified;
	private boolean dirty;

	private IniSettings() {
		try {
			this.dirty = false;
			refresh();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Removes only the first line starting with "key=" and returns its index, or -1 when none
	 * matches.
	 */
	private int removeLineFor(ArrayList<String> list, String key) {
		int lenx = (list == null ? 0 : list.size());
		String line;
		String prefix = key + "=";

		for (int i=0; i<lenx; ++i) {
			line = GeneralUtil.asText(list.get(i));

			if (line == null)
				continue;

			if (line.startsWith(prefix)) {
				list.remove(i);
				return i;
			}
		}
		return -1;
	}

	public static Object set(String key, String value) {
		return IniSettings.getInstance().put(key, value);
	}

	public static String get(String key) {
		return IniSettings.getInstance().getValue(key);
	}
	/**
	 * The unsynchronized check is the fast path; createInstance() repeats it under the lock so
	 * that only one instance is built.
	 */
	public static IniSettings getInstance() {
		if (IniSettings.instance != null)
			return IniSettings.instance;

		return createInstance();
	}

	private static synchronized IniSettings createInstance() {
		if (IniSettings.instance != null)
			return IniSettings.instance;

		IniSettings.instance = new IniSettings();
		IniSettings.instance.finishInit();
		return IniSettings.instance;
	}

	/**
	 * Returns false with empty properties when the file is missing. Lines need an '=' after at
	 * least one character, so "=x" is ignored.
	 */
	private boolean loadProperties() throws Exception {
		if (this.properties == null)
			this.properties = new Properties();
		else
			this.properties.clear();

		if (this.filePath == null || this.file == null || ! this.file.exists())
			return false;

		ArrayList<String> arlist = FileUtil.readFileLines(this.filePath);
		int lenx = (arlist == null ? 0 : arlist.size());

		String line;
		for (int i=0; i<lenx; ++i) {
			line = Base64InputStream.decodeIfBraced(arlist.get(i));

			if (GeneralUtil.isBlank(line) || line.startsWith("#"))
				continue;

			int eqndx = line.indexOf('=');

			if (eqndx > 0) {
				String key = GeneralUtil.trimText(line.substring(0, eqndx));
				String value = GeneralUtil.trimText(line.substring(eqndx + 1));
				this.properties.put(key, value);
			}
		}
		return true;
	}

	private void reload() throws Exception {
		refresh();
		finishInit();
	}

	private void finishInit() {
		GeneralUtil.resetCaches();
	}

	/**
	 * Rewrites the file only when dirty. Existing lines are walked in order: each known key takes
	 * its value from properties, otherwise its old value. Any keys left in properties afterwards
	 * are new and are appended.
	 */
	private boolean save() throws Exception {
		if (! this.dirty  ||  this.properties == null)
			return false;
		ArrayList<String> iniLines = null;
		boolean exists = FileUtil.fileExists(this.filePath);

		if (exists)
			iniLines = FileUtil.readFileLines(this.filePath);
		else
			FileUtil.makeDirs(GeneralUtil.beforeLastSeparator(this.filePath));

		ArrayList<String> root = new ArrayList<String>();
		ArrayList<String> existingKeys = new ArrayList<String>();
		int oldlen = (iniLines == null ? 0 : iniLines.size());
		String line, propkey, propvalu = null;
		int eqndx;
		// Starts true for any nonzero FLAG_BYTE. Once false it never turns true again, since both
		// updates require it to be true.
		boolean requiresB64Encoding = GeneralUtil.FLAG_BYTE != 0;

		for (int i=0; i<oldlen; ++i) {
			line = Base64InputStream.decodeIfBraced(iniLines.get(i));
			if (GeneralUtil.isBlank(line)  ||  line.startsWith("#")) {
				root.add(line);
				continue;
			}

			eqndx = line.indexOf("=");

			// Malformed lines are kept, but commented out
			if (eqndx < 0) {
				root.add("#!!!" + line);
				continue;
			}

			propkey = GeneralUtil.trimText(line.substring(0, eqndx));

			if (GeneralUtil.isBlank(propkey)) {
				root.add("#!!!" + line);
				continue;
			}

			// Only the last occurrence of a duplicated key is kept
			if (existingKeys.contains(propkey))
				removeLineFor(root, propkey);
			else
				existingKeys.add(propkey);

			propvalu = this.properties.getProperty(propkey);

			// A key absent from properties keeps its old value, but the line is dropped when the
			// key exists and getProperty yields null.
			if (propvalu == null) {
				if (this.properties.containsKey(propkey))
					continue;
				propvalu = GeneralUtil.trimText(line.substring(eqndx + 1));
			}

			line = propkey + "=" + propvalu;

			root.add(line);

			if (requiresB64Encoding && GeneralUtil.equalsNullSafe(propkey, encodeKeyName))
				requiresB64Encoding = updateEncodeFlag(propvalu);
		}

		// Removing keys already written leaves only the new keys for the append loop below.
		for (int i=0; i<existingKeys.size(); ++i)
			this.properties.remove(existingKeys.get(i));

		// A null entry becomes an empty line separating appended keys from a file that did not end
		// blank.
		if (oldlen >= 1 && this.properties.size() >= 1 && GeneralUtil.isNotBlank(iniLines.get(oldlen - 1)))
			root.add(null);

		Set<String> propset = (Set<String>) (Set) this.properties.keySet();
		Iterator<String> it = propset.iterator();

		while (it.hasNext()) {
			propkey = it.next();
			propvalu = this.properties.getProperty(propkey);
			line = propkey + "=" + GeneralUtil.nullToEmpty(propvalu);
			root.add(line);

			if (requiresB64Encoding && GeneralUtil.equalsNullSafe(propkey, this.encodeKeyName))
				requiresB64Encoding = updateEncodeFlag(propvalu);
		}

		StringBuilder output = new StringBuilder();
		String newline;

		for (int i=0; i<root.size(); ++i) {
			line = root.get(i);

			// Null or blank entries are written as a bare line separator.
			if (GeneralUtil.isNotBlank(line)) {
				if (requiresB64Encoding)
					line = TextCodec.encodeIniText(line);
				output.append(line);
			}

			output.append(GeneralUtil.LINE_SEPARATOR);
		}
		FileUtil.writeTextFile(this.filePath, output.toString());
		this.dirty = false;
		return true;
	}

	/**
	 * Returns the key when the stored value changes, else null; a null value is stored as the
	 * empty string.
	 */
	public Object put(String key, String value) {
		if (this.properties == null || GeneralUtil.isBlank(key))
			return null;

		String oldValue = this.properties.getProperty(key);

		if (! GeneralUtil.equalsNullSafe(oldValue, value)) {
			this.dirty = true;
			this.properties.setProperty(key, GeneralUtil.nullToEmpty(value));
			return key;
		}

		return null;
	}

	public String getValue(String key) {
		if (GeneralUtil.isBlank(key) || this.properties == null)
			return null;

		return this.properties.getProperty(key);
	}

	public boolean isDirty() {
		return this.dirty;
	}

	public void refresh() throws Exception {
		if (this.file == null) {
			this.filePath = GeneralUtil.confFile();
			this.file = new File(this.filePath);
		}

		// Saving first matters because loadProperties() clears properties and would lose unsaved
		// put() calls.
		if (this.dirty)
			save();

		loadProperties();
		this.lastModified = this.file.lastModified();
	}

	/**
	 * A FLAG_BYTE of zero or more fixes the result (1 or more means encode); a negative one defers
	 * to the value, e.g. "false" turns encoding off.
	 */
	public boolean updateEncodeFlag(String propvalu) {
		if (GeneralUtil.FLAG_BYTE >= 0)
			return GeneralUtil.FLAG_BYTE >= 1;
		return ! GeneralUtil.isFalseValue(propvalu);
	}

	/**
	 * reload() both saves pending changes and rereads the file, then resets GeneralUtil caches.
	 */
	public synchronized boolean isModifiedExternally() throws Exception {
		boolean modified = false;
		if (this.dirty)
			modified = true;
		else if (this.lastModified != this.file.lastModified())
			modified = true;

		if (modified)
			reload();

		return modified;
	}
}
