package app.library.listener;

/**
 * What the host activity may call on its login and library-list fragments. Each fragment
 * implements the pair it handles (LoginFragment: showLoginScreen, onLoginFinished;
 * LibraryListFragment: refresh, onListDismissed), so every method has an empty default.
 */
public interface FragmentCallbacks {
    default void showLoginScreen() {}
    default void onLoginFinished() {}
    default void refresh() {}
    default void onListDismissed() {}
}
