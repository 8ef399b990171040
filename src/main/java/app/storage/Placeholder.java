/*
 * Declares an empty abstract class with no members in this package.
 */
package app.storage;

public abstract class Placeholder {}
