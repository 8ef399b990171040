/*
 * Declares an abstract class with no fields, methods or constructors of its own.
 */
package app.library.ui;

public abstract class AbstractLibraryBase
{
}
