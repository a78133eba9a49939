package com.nordanix.plugins.aunityinstaller.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Sets up the installer's loggers. */
public class LoggingUtils {
	/** Debug builds log everything, others from INFO up. */
	public static void initLoggers(boolean debug) {
		Logger.getLogger("").setLevel(debug ? Level.ALL : Level.INFO);
	}
}
