package app.crashlytics.breadcrumbs;

/** A source of breadcrumbs that hands them to the receiver it is given. */
public interface BreadcrumbEmitter {
    void setReceiver(BreadcrumbReceiver receiver);
}
