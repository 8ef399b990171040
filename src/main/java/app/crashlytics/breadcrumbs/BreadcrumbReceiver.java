package app.crashlytics.breadcrumbs;

/** Takes breadcrumbs (short event records) for the crash reports. */
public interface BreadcrumbReceiver {
    void onBreadcrumb(String breadcrumb);
}
