/*
 * Tints toolbar icons by applying one multiply color filter to the drawable of each direct child
 * that is an ImageButton; other children, and views nested deeper, are left untouched.
 */
package com.tortevik.jukebox;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

public class ToolbarColorizeHelper
{
    public static void colorizeToolbar(Toolbar toolbarView, int toolbarIconsColor)
    {
        // MULTIPLY scales each channel of the icon by the given color, so a white icon takes that
        // color exactly while black stays black.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(toolbarIconsColor, PorterDuff.Mode.MULTIPLY);        
        System.out.println("toolbar view count: " + toolbarView.getChildCount());
        for(int i=0; i < toolbarView.getChildCount(); i++)
        {
            View v = toolbarView.getChildAt(i);
            if(v instanceof ImageButton)
            {
                ((ImageButton)v).getDrawable().setColorFilter(colorFilter);
            }
        }        
    }
}
