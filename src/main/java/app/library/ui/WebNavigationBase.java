/*
 * Declares an empty abstract base type with no fields or methods.
 */
package app.library.ui;

public abstract class WebNavigationBase {
}
