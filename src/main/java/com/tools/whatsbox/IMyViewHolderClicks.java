/*
 * Callback contract for reporting a click on the item at a list position.
 */
package com.tools.whatsbox;

public interface IMyViewHolderClicks {
    void onClick(int position);
}
