package app.database;

/**
 * Base of the query classes (their members are static).
 */
public abstract class QueryBase {
}
