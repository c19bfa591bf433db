package com.tortevik.jukebox;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;

import java.util.List;

/**
 * Class for objects in the expandable nav bar.
 */
public class NavParentObject implements ParentListItem {
    private String mName;
    private boolean isHeader;
    private List<NavChildObject> mChildrenList;
    private int iconDrawableId; //id of the icon we're setting for this item

    /**
     * NavParentObject constructor
     * @param name The name of the NavParentObject
     * @param isHeader Boolean that gives whether this NavParentObject is the header or not. True if is header, false if not header
     * @param mChildrenList List of NavChildObject (children) objects
     * @param iconDrawableId The Id of the icon that is associated with this NavParentObject
     */
    public NavParentObject(String name, boolean isHeader, List<NavChildObject> mChildrenList, int iconDrawableId){
        this.mName = name;
        this.isHeader = isHeader;
        this.mChildrenList = mChildrenList;
        this.iconDrawableId = iconDrawableId;
    }

    /**
     * Getter for the name of the NavParentObject
     * @return The name of the NavParentObject
     */
    public String getName(){
        return mName;
    }

    /**
     * Getter for the List of NavChildObjects that correspond to this NavParentObject
     * @return List of NavChildObjects associated with this NavParentObject
     */
    @Override
    public List<?> getChildItemList() {
        return mChildrenList;
    }

    /**
     * Setter for the List of NavChildObjects that correspond to this NavParentObject
     * @param mChildrenList List of the NavChildObjects we are setting to this NaParentObject
     */
    public void setChildItemList(List<NavChildObject> mChildrenList){ this.mChildrenList = mChildrenList;}

    @Override
    public boolean isInitiallyExpanded() {

        return false;
    }

    /**
     * Getter that gets whether the NavParentObject is the header or not
     * @return Whether this NavParentObject is the header. True if is header, false if not.
     */
    public boolean isHeader(){
        return isHeader;
    }

    /**
     * Getter for the id of the icon that corresponds to this NavParentObject
     * @return The id of the icon associated with the NavParentObject
     */
    public int getIconDrawableId(){
        return this.iconDrawableId;
    }

    /**
     * Setter for the icon associated with this NavParentObject
     * @param iconDrawableId The icon we set to be associated with this NavParentObject
     */
    public void setIconDrawableId(int iconDrawableId){
        this.iconDrawableId = iconDrawableId;
    }

}
