/*
 * Callback for keypad key presses and popup drawing, each given the KeyButton involved.
 */
package com.quarira.transkey;

public interface IKeypadActionListener {
   public void onKey(final KeyButton key);
   public void onDrawPopup(final KeyButton key);
}
