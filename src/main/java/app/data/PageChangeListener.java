package app.data;

/**
 * Marks a view that follows the page changes of a SwipeTab.
 */
public interface PageChangeListener {
}
