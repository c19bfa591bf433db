/*
 * Callbacks an adapter implements to handle row moves and row dismissals.
 */
package com.tortevik.jukebox;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
