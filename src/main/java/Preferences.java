import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Support for loading and saving preferences to an on-disk prefs file
 */
public class Preferences
{
	private Properties prefs;
	private boolean dirty;
	private String path;
	private boolean loaded;

	/**
	 * @param path to the prefs file location or null to keep
	 * prefs in memory only.
	 */
	Preferences(String path)
		{
		this.path = path;
		Properties defaults = buildDefaults();
		// Defaults sit behind the loaded values. get("smtp") falls back to "smtp" when the file
		// has no such key.
		prefs = new Properties(defaults);
		if (this.path != null && !this.path.equals("")) {
		    try {
			    FileInputStream in = new FileInputStream(this.path);
			    try {prefs.load(in);} finally {in.close();}
				loaded = true;
			    }
			catch (Exception e) {/* squelch if the prefs file does not load */}
		}
		dirty = false;
		}
	
	// Builds up the defaults
	private Properties buildDefaults() {
			Properties defaults = new Properties();
			defaults.put("smtp", "smtp");
			return defaults;
		}

	/**
	 * Returns the value of the given preference.
	 * Returns null if the pref does not exist.
	 * Uses default values if they were specified when the preferences
	 * were created.
	 */
	public String get(String key)
		{ 
		return prefs.getProperty(key);
		}

	public boolean getDirty()
		{ return dirty;
		}

	public void save()
		{
		if (dirty && path != null && !path.equals("")) 
			{
			// The first save over a file that was never loaded asks first. Answering No keeps
			// dirty set, so the next change asks again.
			if (!loaded) 
			    {
    			int result = JOptionPane.showConfirmDialog(null, 
				        "Save prefs to: " + path + " ?", "Save Prefs", JOptionPane.YES_NO_OPTION);
    			if (result == JOptionPane.NO_OPTION) return;
                }
			try
				{
				FileOutputStream out = new FileOutputStream(path);
				prefs.save(out,Marge.NAME + " prefs");
				dirty = false;
				loaded = true;
				out.close();
				}
			catch (IOException e) {/* squelch if we cannot save */}
			}
		}

	/** 
	 * Sets the given preference in memory and saves to disk when it changed. 
	 */
	public void set(String key, String val)
		{ 
		String oldVal = prefs.getProperty(key);
		// A missing key counts as "". Setting "" on a new key therefore neither stores nor saves
		// anything.
		if (oldVal == null) oldVal = "";
		if (!oldVal.equals(val))
			{
			prefs.put(key,val);
			dirty = true;
			// Every real change writes the whole file at once.
			save();
			}
		}
}
