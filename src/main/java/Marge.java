import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The top level class that contains the main
 */
public class Marge 
	{
	public static Preferences prefs;
	static DateFormat df;

	public static final String NAME = "Marge 0.92";

	public static void main(String args[])
		{
		// If user.home is missing or empty, path stays null or empty and the prefs are kept in
		// memory only.
		String path = System.getProperty("user.home");
		if (path != null && !path.equals("")) {
			path = path + File.separator + ".marge.pref";
		}
		prefs = new Preferences(path);
		
		if (args.length>0)
			{
			new GFrame(new File(args[0]));
			}
		else
			{
			new GFrame(Marge.NAME, null);
			}
		}
	
	/**
	 * Utility method that returns the version name followed by
	 * a standard formatted string encoding the time.
	 */
	public static String versionString()
		{
		// The formatter is created once, on first use, and reused.
		if (df == null)
			{
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
			}
		return NAME + " -- " + df.format(new Date());
		}
	}
