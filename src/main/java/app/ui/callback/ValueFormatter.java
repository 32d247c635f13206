/*
 * Turns a float value into the text to display for it.
 */
package app.ui.callback;

public interface ValueFormatter {
    String format(float value);
}
