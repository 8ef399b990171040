package app.reader.launcher;

import app.common.BaseActivity;

/**
 * Intermediate base activity, extended by BookLauncherActivity.
 */
public abstract class BaseBookLauncher extends BaseActivity {
}
