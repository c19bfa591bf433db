/*
 * Callbacks a row view holder implements when it becomes selected and when that state clears.
 */
package com.tortevik.jukebox;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();

    void onItemClear();
}
