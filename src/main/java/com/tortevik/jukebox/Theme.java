/*
 * Gathers the colors, gradients and drawable resource IDs for one named UI theme, so views can
 * read a consistent look from a single object. The constructor fills nearly every value in one of
 * two branches, for the names "dark" and "light". Any other name leaves the ints at 0 and the
 * strings at null. The three gradient getters build a fresh GradientDrawable on each call from
 * headerColor and a second color from JukeboxUtils.adjustColor, so they follow any later
 * setHeaderColor. Icons added at run time are kept in a name-keyed map, separate from the fixed
 * resource IDs.
 */
package com.tortevik.jukebox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.tortevik.jukebox.utils.JukeboxUtils;

import java.util.HashMap;

public class Theme {
    private int activityColor;
    /**
     * Kept as a hex string for callers to parse. In both themes primaryLayoutColor holds the same
     * hex already parsed to an int.
     */
    private String layoutColor;
    private String layoutLightColor;
    private String themeName;
    public Context context;
    private int headerColor;
    private int primaryLayoutColor;
    private GradientDrawable headerDrawable;
    private GradientDrawable altHeaderDrawable;
    private GradientDrawable horizontalGradient;
    private int secondaryTextColor;
    private int primaryTextColor;
    private int headerSecondaryTextColor;
    private int headerPrimaryTextColor;
    private int listViewDividerColor;
    private int layoutMidColor;
    private int aaPlaceholder;
    private int compoundButtonColorDisabled;
    private int compoundButtonColorEnabled;

    /**
     * Returns the drawable stored under iconName by addDrawable, or null when nothing was added
     * under that name, as HashMap.get does.
     */
    public Drawable getIconDrawable(String iconName) {
        return this.jukeboxDrawables.get(iconName);
    }

    /**
     * A second call with the same name replaces the earlier drawable.
     */
    public void addDrawable(String drawableName, Drawable drawable) {
        this.jukeboxDrawables.put(drawableName, drawable);
    }

    private int iconColor;

    /**
     * Per-instance icon cache keyed by name, starting empty. The constructor adds nothing to it,
     * so only addDrawable fills it.
     */
    HashMap<String, Drawable> jukeboxDrawables = new HashMap<>();

    public int getListViewBgColor() {
        return listViewBgColor;
    }

    public void setListViewBgColor(int listViewBgColor) {
        this.listViewBgColor = listViewBgColor;
    }

    /**
     * Both themes store a drawable resource ID here (an R.drawable value), not a color value.
     */
    private int listViewBgColor;

    public int getIconColor() {
        return iconColor;
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
    }

    public String getLayoutLightColor() {
        return layoutLightColor;
    }

    public void setLayoutLightColor(String layoutLightColor) {
        this.layoutLightColor = layoutLightColor;
    }

    public String getLayoutColor() {
        return layoutColor;
    }

    public void setLayoutColor(String layoutColor) {
        this.layoutColor = layoutColor;
    }

    public int getActivityColor() {
        return activityColor;
    }

    public void setActivityColor(int activityColor) {
        this.activityColor = activityColor;
    }

    public int getHeaderColor() {
        return headerColor;
    }

    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
    }

    /**
     * Builds a new top-to-bottom gradient on every call, with headerColor at the top and the
     * adjusted color at the bottom, and square corners. Callers therefore get separate instances,
     * and changing one does not affect another.
     */
    public GradientDrawable getHeaderDrawable() {


        // The false flag is passed straight to JukeboxUtils.adjustColor. The same call and flag
        // appear in all three gradient getters, so they share one second color.
        int secondColor = JukeboxUtils.adjustColor(headerColor,false);

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {headerColor,secondColor});
        gd.setCornerRadius(0f);

        return gd;
    }

    public void setHeaderDrawable(GradientDrawable headerDrawable) {
        this.headerDrawable = headerDrawable;
    }

    /**
     * Same two colors as getHeaderDrawable in the reverse direction: headerColor at the bottom and
     * the adjusted color at the top.
     */
    public GradientDrawable getAltHeaderDrawable() {
        int secondColor = JukeboxUtils.adjustColor(headerColor,false);

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {headerColor,secondColor});
        gd.setCornerRadius(0f);

        return gd;
    }

    public void setAltHeaderDrawable(GradientDrawable altHeaderDrawable) {
        this.altHeaderDrawable = altHeaderDrawable;
    }

    /**
     * Same colors again, laid left to right, with headerColor on the left edge.
     */
    public GradientDrawable getHorizontalGradient() {
        int secondColor = JukeboxUtils.adjustColor(headerColor,false);

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {headerColor,secondColor});
        gd.setCornerRadius(0f);

        return gd;
    }

    public void setHorizontalGradient(GradientDrawable horizontalGradient) {
        this.horizontalGradient = horizontalGradient;
    }

    public int getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public void setSecondaryTextColor(int secondaryTextColor) {
        this.secondaryTextColor = secondaryTextColor;
    }

    public int getPrimaryTextColor() {
        return primaryTextColor;
    }

    public void setPrimaryTextColor(int primaryTextColor) {
        this.primaryTextColor = primaryTextColor;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public int getHeaderSecondaryTextColor() {
        return headerSecondaryTextColor;
    }

    public void setHeaderSecondaryTextColor(int headerSecondaryTextColor) {
        this.headerSecondaryTextColor = headerSecondaryTextColor;
    }

    public int getHeaderPrimaryTextColor() {
        return headerPrimaryTextColor;
    }

    public void setHeaderPrimaryTextColor(int headerPrimaryTextColor) {
        this.headerPrimaryTextColor = headerPrimaryTextColor;
    }

    public int getListViewDividerColor() {
        return listViewDividerColor;
    }

    public void setListViewDividerColor(int listViewDividerColor) {
        this.listViewDividerColor = listViewDividerColor;
    }

    public int getLayoutMidColor() {
        return layoutMidColor;
    }

    public void setLayoutMidColor(int layoutMidColor) {
        this.layoutMidColor = layoutMidColor;
    }

    public int getAaPlaceholder() {
        return aaPlaceholder;
    }

    public void setAaPlaceholder(int aaPlaceholder) {
        this.aaPlaceholder = aaPlaceholder;
    }

    /**
     * theme.equals throws NullPointerException for a null name. A name matching neither check,
     * including one in a different letter case, leaves all colors and resource IDs at 0 and the
     * strings at null.
     */
    public Theme(String theme) {
        this.themeName = theme;
        if (theme.equals("dark")) {
            this.headerColor = Color.parseColor("#646161");
            this.layoutColor = "#333333";
            this.layoutMidColor = Color.parseColor("#424242");
            this.primaryLayoutColor =  Color.parseColor("#333333");
            this.layoutLightColor = "#424242";
            // Color.parseColor reads eight-digit strings as alpha first, then red, green and blue.
            // The dark text colors share one RGB and differ only in alpha.
            this.primaryTextColor =  Color.parseColor("#D9b3b8bc");
            this.secondaryTextColor = Color.parseColor("#8cb3b8bc");
            this.headerPrimaryTextColor = Color.parseColor("#D9b3b8bc");
            this.headerSecondaryTextColor = Color.parseColor("#8cb3b8bc");
            this.listViewDividerColor = Color.parseColor("#3d3d3d");
            this.compoundButtonColorDisabled = Color.LTGRAY;
            // iconColor is white in both themes, unlike the menu icons, which switch between white
            // and black resource variants.
            this.iconColor = Color.parseColor("#FFFFFF");

            // These are R.drawable resource IDs, not colors, so they must be resolved through
            // resources; any name other than the two themes leaves them 0.
            this.aaPlaceholder = R.drawable.aaplaceholder;
            this.dialogbg = R.drawable.dialogbg;
            this.dialogButton = R.drawable.dialog_button;
            this.listViewBgColor = R.drawable.dark_list_item;


            // The dark branch gives each mi field and the two icon fields a white variant, and the
            // light branch gives each the black one. Both branches must set the same fields, or
            // one theme keeps 0 for the missing field.
            this.miManagequeue = R.drawable.ic_queue_music_white_24dp;
            this.miBrowse = R.drawable.ic_library_music_white_24dp;
            this.miFolders = R.drawable.ic_folder_open_white_24dp;
            this.miEqualizer = R.drawable.ic_equalizer_white_24dp;
            this.miColors = R.drawable.ic_palette_white_24dp;
            this.miPlaylists = R.drawable.ic_playlist_play_white_24dp;
            this.miLoadfile = R.drawable.ic_file_upload_white_24dp;
            this.miDbupdate = R.drawable.ic_refresh_white_24dp;
            this.miSettings = R.drawable.ic_settings_white_24dp;
            this.miHelp = R.drawable.ic_help_outline_white_24dp;
            this.miExit = R.drawable.ic_exit_to_app_white_24dp;
            this.miSavequeue = R.drawable.ic_save_white_24dp;
            this.iconAdd =  R.drawable.ic_add_circle_outline_white;
            this.iconArrow =  R.drawable.ic_arrow_right_white;
        }

        // This is a separate if, checked even after the dark branch has run. That does no harm,
        // because a string cannot equal both names.
        if (theme.equals("light")) {
            this.headerColor = Color.parseColor("#F5F5F5");
            // Unlike the dark theme's value, this layout color string has eight digits, so it
            // carries an explicit alpha.
            this.layoutColor = "#FFF3F3F3";
            this.primaryLayoutColor =  Color.parseColor("#FFF3F3F3");
            this.layoutLightColor = "#F5F5F5";
            this.layoutMidColor = Color.parseColor("#efefef");
            this.primaryTextColor =  Color.parseColor("#2a2a2a");
            this.secondaryTextColor = Color.parseColor("#3d3d3d");
            this.headerPrimaryTextColor = Color.parseColor("#2a2a2a");
            this.headerSecondaryTextColor = Color.parseColor("#2a2a2a");
            this.listViewDividerColor = Color.parseColor("#8cb3b8bc");
            this.compoundButtonColorDisabled = Color.DKGRAY;
            this.iconColor = Color.parseColor("#FFFFFF");

            this.aaPlaceholder = R.drawable.aaplaceholder_light;
            this.dialogbg = R.drawable.dialogbg_light;
            this.dialogButton = R.drawable.dialog_button_light;
            this.listViewBgColor = R.drawable.light_list_item;

            this.miManagequeue = R.drawable.ic_queue_music_black_24dp;
            this.miBrowse = R.drawable.ic_library_music_black_24dp;
            this.miFolders = R.drawable.ic_folder_open_black_24dp;
            this.miEqualizer = R.drawable.ic_equalizer_black_24dp;
            this.miColors = R.drawable.ic_palette_black_24dp;
            this.miPlaylists = R.drawable.ic_playlist_play_black_24dp;
            this.miLoadfile = R.drawable.ic_file_upload_black_24dp;
            this.miDbupdate = R.drawable.ic_refresh_black_24dp;
            this.miSettings = R.drawable.ic_settings_black_24dp;
            this.miHelp = R.drawable.ic_help_outline_black_24dp;
            this.miExit = R.drawable.ic_exit_to_app_black_24dp;
            this.miSavequeue = R.drawable.ic_save_black_24dp;
            this.iconAdd =  R.drawable.ic_add_circle_outline_black;
            this.iconArrow =  R.drawable.ic_arrow_right_black;
        }


    }
    /**
     * Set only inside the constructor branches. There are no setters, so these stay 0 for any
     * other theme name.
     */
    private int dialogbg;
    private int dialogButton;

    public int getDialogbg() {
        return dialogbg;
    }

    public int getDialogButton() {
        return dialogButton;
    }

    /**
     * The twelve mi fields have getters but no setters, so only the constructor sets them. iconAdd
     * and iconArrow can also be replaced later through their setters.
     */
    private int miManagequeue;
    private int miBrowse;
    private int miFolders;
    private int miEqualizer;
    private int miColors;
    private int miPlaylists;
    private int miLoadfile;
    private int miDbupdate;
    private int miSettings;
    private int miHelp;
    private int miExit;
    private int miSavequeue;
    private int iconAdd;
    private int iconArrow;

    public int getPrimaryLayoutColor() {
        return primaryLayoutColor;
    }

    public int getMiManagequeue() {
        return miManagequeue;
    }

    public int getMiBrowse() {
        return miBrowse;
    }

    public int getMiFolders() {
        return miFolders;
    }

    public int getMiEqualizer() {
        return miEqualizer;
    }

    public int getMiColors() {
        return miColors;
    }

    public int getMiPlaylists() {
        return miPlaylists;
    }

    public int getMiLoadfile() {
        return miLoadfile;
    }

    public int getMiSavequeue() {
        return miSavequeue;
    }

    public int getMiDbupdate() {
        return miDbupdate;
    }

    public int getMiSettings() {
        return miSettings;
    }

    public int getMiHelp() {
        return miHelp;
    }

    public int getMiExit() {
        return miExit;
    }

    public int getIconAdd() {
        return iconAdd;
    }

    public void setIconAdd(int iconAdd) {
        this.iconAdd = iconAdd;
    }

    public int getIconArrow() {
        return iconArrow;
    }

    public void setIconArrow(int iconArrow) {
        this.iconArrow = iconArrow;
    }

    public int getCompoundButtonColorDisabled() {
        return compoundButtonColorDisabled;
    }

    public void setCompoundButtonColorDisabled(int compoundButtonColorDisabled) {
        this.compoundButtonColorDisabled = compoundButtonColorDisabled;
    }

    public int getCompoundButtonColorEnabled() {
        return compoundButtonColorEnabled;
    }

    public void setCompoundButtonColorEnabled(int compoundButtonColorEnabled) {
        this.compoundButtonColorEnabled = compoundButtonColorEnabled;
    }
}
