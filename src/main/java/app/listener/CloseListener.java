package app.listener;

import android.app.Activity;

/**
 * What fragments, the drawer, the book launcher and the permission notice call on their host
 * activity. MainActivity implements it; IntroActivity and the import activity implement only the
 * parts they handle, so every method has an empty default. Methods that other names call under a
 * second name forward to the one the host implements. New methods go in as default lines too.
 */
public interface CloseListener {
    /** Back key on a screen that cannot go back any further. */
    default void close() {}
    /** Ends the book-opening state the host entered in bindActivity. */
    default void closeScreen() {}
    /** A book is being opened for this activity: the host shows its loading state. */
    default void bindActivity(Activity activity) {}
    default void onLoadFailed() {}
    /** Login finished: the host opens its main content. */
    default void navigateToMain() {}
    default void showList() { navigateToMain(); }
    /** Login state changed (logged out): the host rebuilds its navigation. */
    default void refreshNavigation() {}
    default void hideList() { refreshNavigation(); }
    default void onNetworkConnected() {}
    default void onPageLoaded() {}
    default void updateTitle(String title) {}
    default void onTitleChanged(String title) { updateTitle(title); }
    default void setShelfTitle(String title) { updateTitle(title); }
    default void goHome() {}
    default void openBasket() {}
    default void refreshToolbar() {}
    default void onDrawerVisibilityChanged(boolean visible) {}
    default void onEmptyDrawerOpened() {}
    default void onMenuCleared() {}
    default void onUserNotRegistered() {}
    /** The permission notice was accepted: the host goes on with its start checks. */
    default void checkUpdateAndStart() {}
    /** The import activity's names for the book launcher's calls; they forward to the host's. */
    default void dismissAndFinish() { closeScreen(); }
    default void showLoading(Activity activity) { bindActivity(activity); }
    default void onDownloadFailed() { onLoadFailed(); }
    default void onPrepare() {}
    default void onRetry() {}
    default void onMessage(String message) {}
    default void setLoading(boolean showLoading) {}
    default void onImportStarted() {}
    default void onImportCancelled() {}
    default void onImportPaused() {}
    default void onDownloadStarted() {}
    default void onDownloadFinished() {}
    default void onDownloadCancelled() {}
}
