package paging;

/**
 * A reading position in an EPUB: the page number inside a spine item and that item's index.
 */
public interface PagePosition {

    int getPageNo();

    int getSpineIndex();
}
