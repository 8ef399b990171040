/*
 * Empty abstract class with no members, so subclasses inherit nothing from it.
 */
package app.reader.launcher;

public abstract class BaseLauncher {
}
