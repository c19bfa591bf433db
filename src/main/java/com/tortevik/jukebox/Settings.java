package com.tortevik.jukebox;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Settings {
	public final String MyPREFERENCES = "MyPrefs";
	private Context context;
	
    private String settingsType;
    private boolean longPressAddAllEnabled, addToQueueEnabled, playNextEnabled, 
                    tagEditorEnabled, exitButtonEnabled, pauseButtonEnabled, prevNextEnabled,
                    addToPlaylistEnabled;

    /**
	 * Creates a Settings object.  This constructor will load the settings
	 *   from the user' phone.  If there are no settings saved, then a default 
	 *   setting configuration will be loaded.
	 *   
	 * @param context - activity context.
	 */
	public Settings(Context context) {
	    this.context = context;
		loadSettings();
	}

	/**
	 * Creates a Settings object for saving settings info to the 
	 *   user's phone.
	 * 
	 * @param context - activity context
	 * @param longPressAddAllEnabled - true or false
	 * @param addToQueueEnabled - true or false
	 * @param playNextEnabled - true or false
	 * @param tagEditorEnabled - true or false
	 * @param exitButtonEnabled - true or false
	 * @param pauseButtonEnabled - true or false
	 * @param prevNextEnabled - true or false
	 */
	public Settings(Context context, boolean longPressAddAllEnabled,
                    boolean addToQueueEnabled, boolean playNextEnabled,
                    boolean tagEditorEnabled, boolean exitButtonEnabled,
                    boolean pauseButtonEnabled, boolean prevNextEnabled) {
		super();
		this.longPressAddAllEnabled = longPressAddAllEnabled;
		this.addToQueueEnabled = addToQueueEnabled;
		this.playNextEnabled = playNextEnabled;
		this.tagEditorEnabled = tagEditorEnabled;
		this.exitButtonEnabled = exitButtonEnabled;
		this.pauseButtonEnabled = pauseButtonEnabled;
		this.prevNextEnabled = prevNextEnabled;
		this.context = context;
	}

	
	/**
	 * Load option settings from the user's phone.  If no settings 
	 *   are saved on the phone, then load default settings options.
	 */
	public void loadSettings()
	  {
	    SharedPreferences settings = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
	    
	    settingsType = settings.getString("settingsType", "FullControl");
	    
	    switch(settingsType) {
	    case "Custom":
	    	longPressAddAllEnabled = settings.getBoolean("longPressAddAllEnabled", true);
    	  	addToQueueEnabled = settings.getBoolean("addToQueueEnabled", true);
    	  	playNextEnabled = settings.getBoolean("playNextEnabled", true);
    	  	tagEditorEnabled = settings.getBoolean("tagEditorEnabled", true);
    	  	exitButtonEnabled = settings.getBoolean("exitButtonEnabled", true);
    	  	pauseButtonEnabled = settings.getBoolean("pauseButtonEnabled", true);
    	  	prevNextEnabled = settings.getBoolean("prevNextEnabled", true);
    	  	addToPlaylistEnabled = settings.getBoolean("addToPlaylistEnabled", true);
	    	break;
	    case "FullControl":
	    	longPressAddAllEnabled = true;
    	  	addToQueueEnabled = true;
    	  	playNextEnabled = true;
    	  	tagEditorEnabled = true;
    	  	exitButtonEnabled = true;
    	  	pauseButtonEnabled = true;
    	  	prevNextEnabled = true;
    	  	addToPlaylistEnabled = true;
	    	break;
	    case "Jukebox":
	    	addToPlaylistEnabled = false;
	    	longPressAddAllEnabled = false;
	    	addToQueueEnabled = true;
	    	playNextEnabled = false;
	    	tagEditorEnabled = false;
	    	exitButtonEnabled = false;
	    	pauseButtonEnabled = false;
	    	prevNextEnabled = false;
	    	break;
	    }
	  }

	/**
	 * Save option settings to the user's phone.
	 */
	public void saveSettings()
	  {
	    SharedPreferences settings = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    
	    editor.putString("settingsType", settingsType);
	    if (settingsType.equals("Custom")) {
		    editor.putBoolean("longPressAddAllEnabled", longPressAddAllEnabled);
		    editor.putBoolean("addToQueueEnabled", addToQueueEnabled);
		    editor.putBoolean("playNextEnabled", playNextEnabled);
		    editor.putBoolean("tagEditorEnabled", tagEditorEnabled);
		    editor.putBoolean("exitButtonEnabled", exitButtonEnabled);
		    editor.putBoolean("pauseButtonEnabled", pauseButtonEnabled);
		    editor.putBoolean("prevNextEnabled", prevNextEnabled);
		    editor.putBoolean("addToPlaylistEnabled", addToPlaylistEnabled);
	    }
	    editor.apply();
	  }

	  
	/**
	 * Get the custom Settings data saved on the user's phone.
	 * 
	 * @return list of the saved custom setting flags
	 */
	public List<Boolean> getCustomSettings() {
	  SharedPreferences settings = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
	  List<Boolean> returnList = new ArrayList<Boolean>();
	  returnList.add(settings.getBoolean("longPressAddAllEnabled", true));
	  returnList.add(settings.getBoolean("addToQueueEnabled", true));
	  returnList.add(settings.getBoolean("playNextEnabled", true));
	  returnList.add(settings.getBoolean("tagEditorEnabled", true));
	  returnList.add(settings.getBoolean("exitButtonEnabled", true));
	  returnList.add(settings.getBoolean("pauseButtonEnabled", true));
	  returnList.add(settings.getBoolean("prevNextEnabled", true));
	  returnList.add(settings.getBoolean("addToPlaylistEnabled", true));
	  
	  return(returnList);
	}

	public String getSettingsType() {
		return settingsType;
	}

	public void setSettingsType(String settingsType) {
		this.settingsType = settingsType;
	}

	public boolean isLongPressAddAllEnabled() {
		return longPressAddAllEnabled;
	}

	public void setLongPressAddAllEnabled(boolean longPressAddAllEnabled) {
		this.longPressAddAllEnabled = longPressAddAllEnabled;
	}

	public boolean isAddToQueueEnabled() {
		return addToQueueEnabled;
	}

	public void setAddToQueueEnabled(boolean addToQueueEnabled) {
		this.addToQueueEnabled = addToQueueEnabled;
	}

	public boolean isPlayNextEnabled() {
		return playNextEnabled;
	}

	public void setPlayNextEnabled(boolean playNextEnabled) {
		this.playNextEnabled = playNextEnabled;
	}

	public boolean isTagEditorEnabled() {
		return tagEditorEnabled;
	}

	public void setTagEditorEnabled(boolean tagEditorEnabled) {
		this.tagEditorEnabled = tagEditorEnabled;
	}

	public boolean isExitButtonEnabled() {
		return exitButtonEnabled;
	}

	public void setExitButtonEnabled(boolean exitButtonEnabled) {
		this.exitButtonEnabled = exitButtonEnabled;
	}

	public boolean isPauseButtonEnabled() {
		return pauseButtonEnabled;
	}

	public void setPauseButtonEnabled(boolean pauseButtonEnabled) {
		this.pauseButtonEnabled = pauseButtonEnabled;
	}

	public boolean isPrevNextEnabled() {
		return prevNextEnabled;
	}

	public void setPrevNextEnabled(boolean prevNextEnabled) {
		this.prevNextEnabled = prevNextEnabled;
	}

	public boolean isAddToPlaylistEnabled() {
		return addToPlaylistEnabled;
	}

	public void setAddToPlaylistEnabled(boolean addToPlaylistEnabled) {
		this.addToPlaylistEnabled = addToPlaylistEnabled;
	}

}
