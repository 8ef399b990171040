package app.source;

/**
 * Base of the sources that give a book's files, decrypted by the book's DRM kind (DrmFileSource).
 */
public abstract class DrmSourceBase {
}
