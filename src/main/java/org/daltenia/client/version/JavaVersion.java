package org.daltenia.client.version;

/**
 * Checks of the Java version the client runs on.
 */
public class JavaVersion
{
    /**
     * Major version: "1.7" gives 7, "1.8" gives 8, "17" gives 17.
     */
    static int s_majorVersion = findMajorVersion(System.getProperty("java.specification.version"));

    /**
     * Java 8 or later: the callers tell Java 8 (with JavaFX 8) apart from earlier versions only.
     */
    public static boolean isJava8()
    {
        return s_majorVersion >= 8;
    }

    public static boolean isBeforeJava8()
    {
        return s_majorVersion < 8;
    }

    private static int findMajorVersion(String specificationVersion)
    {
        // Drops the "1." of versions up to 8: "1.8" becomes "8"; from 9 on the property is the
        // bare number.
        if (specificationVersion.startsWith("1."))
            specificationVersion = specificationVersion.substring(2);
        // A text that is no plain number throws NumberFormatException during class initialisation.
        return Integer.parseInt(specificationVersion);
    }
}
