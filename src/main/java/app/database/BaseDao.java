package app.database;

/**
 * Base of the table access classes (their members are static).
 */
public abstract class BaseDao {
}
