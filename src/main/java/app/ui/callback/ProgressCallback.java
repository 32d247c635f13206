/*
 * Receives a sheet's slide offset while it moves, and whether it is opening.
 */
package app.ui.callback;

public interface ProgressCallback<S> {
    void onChanged(S sheet, float slideOffset, boolean isOpening);
}
