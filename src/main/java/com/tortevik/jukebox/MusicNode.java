/*
 * Represents one node in a folder tree of music: a name, the tracks held directly in it, its child
 * nodes and a link back to its parent. The getters hand out the live lists, so callers add tracks
 * and children in place. Nothing here links the two directions of the tree or keeps trackCount in
 * step with the lists, so callers must set each one themselves.
 */
package com.tortevik.jukebox;

import java.util.ArrayList;
import java.util.List;

public class MusicNode {
	////////////////////////////////////////////////////////////////

	private String nodeName;
	/**
	 * Starts empty; setTracklist replaces the list object rather than copying entries into it, and
	 * setChildNodes does the same for childNodes.
	 */
	private List<Track> tracklist;
	private List<MusicNode> childNodes;
	/**
	 * Stored separately from tracklist and changed only through setTrackCount; the folder adapter
	 * shows this value as a row's song count.
	 */
	private int trackCount;
	/**
	 * Null for a root node; setParentNode does not add this node to the parent's childNodes.
	 */
	private MusicNode parentNode;
	////////////////////////////////////////////////////////////////////////////
	public MusicNode(String nodeName) {

		this.nodeName = nodeName;

		childNodes = new ArrayList<MusicNode>();
		tracklist = new ArrayList<Track>();
		trackCount = 0;
		parentNode = null;
	}
    ////////////////////////////////////////////////////////////////////////////   
    /**** GETTERS AND SETTERS ****/
    /*--------------------------------------------------------------------------*/
    // NAME 
    public String getNodeName() {
    	
    	return nodeName; 
    } 
     /*--------------------------------------------------------------------------*/
    public void setNodeName(String nodeName) {
    	
    	this.nodeName = nodeName;
    }
    /*--------------------------------------------------------------------------*/
    // TRACKLIST 
    public List<Track> getTracklist() { 
    	
    	return tracklist; 
    }
    /*--------------------------------------------------------------------------*/
    public void setTracklist(List<Track> tracklist) {

    	this.tracklist = tracklist; 
    }
    /*--------------------------------------------------------------------------*/
    // ARRAYLIST OF SUB FOLDERS
    public List<MusicNode> getChildNodes() { 

    	return childNodes; 
    } 
    /*--------------------------------------------------------------------------*/
    public void setChildNodes(List<MusicNode> childNodes) {

    	this.childNodes = childNodes;
    }
    /*--------------------------------------------------------------------------*/
    // TRACK COUNT
    public int getTrackCount() { 

    	return trackCount; 
    } 
    /*--------------------------------------------------------------------------*/
    public void setTrackCount(int trackCount) { 
    	
    	this.trackCount = trackCount; 
    } 
    /*--------------------------------------------------------------------------*/
    // PARENT NODE
    public MusicNode getParentNode() { 
    	
    	return parentNode; 
    }
    /*--------------------------------------------------------------------------*/
    public void setParentNode(MusicNode parent) { 
    	
    	this.parentNode = parent; 
    } // END GETTERS / SETTERS
    /*--------------------------------------------------------------------------*/
} // END CLASS - MusicNode
