/*
 * Holds the name of the .inn file as a public, non-final static string.
 */
package app.storage;

public abstract class Constants {
    public static String innFileName = "photobook.inn";
}
