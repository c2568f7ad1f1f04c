package ch.wsl.batscope4.api.util;

import java.nio.file.Paths;

/**
 * Stand-in for the host's platform helpers, with only the member the plug-in calls.
 */
public class PlatformUtils {

    /**
     * The settings file of a class, named after it, in the folder that the system property
     * batscope.settings names, or else in the working directory.
     */
    public static String getPropertiesFile(String canonicalName, String simpleName) {
        return Paths.get(System.getProperty("batscope.settings", ""), simpleName + ".properties").toString();
    }
}
