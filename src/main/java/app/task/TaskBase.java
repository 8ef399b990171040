package app.task;

/**
 * Declares no members, so subclasses inherit nothing from it.
 */
public abstract class TaskBase {
}
