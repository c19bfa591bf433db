/*
 * Reads an M3U-style playlist file and collects the bare file names it lists, dropping each
 * entry's directories. parseFile walks the file line by line, skips blank and "#" lines, and
 * appends the last path segment of every other line to the filenames field, which it then returns.
 */
package com.tortevik.jukebox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class M3U_Parser {

	/**
	 * This list is never cleared, so repeated parseFile calls on one parser add to the same list
	 * and return it again.
	 */
	ArrayList<String> filenames = new ArrayList<String>();
	/**************************************************************************/
    public M3U_Parser() throws Exception 
    {

    }
    /**************************************************************************/
    public String convertStreamToString(InputStream is) {
        String s = "";
        try {
            // The \A delimiter matches only the start of input, so the whole stream comes back as
            // one token; an empty stream throws NoSuchElementException and yields "".
            s = new Scanner(is).useDelimiter("\\A").next();
        } catch (NoSuchElementException e) {}
        return s;
     }
    /**************************************************************************/
    public ArrayList<String> parseFile (File f) throws FileNotFoundException {
    	
    	// A missing file returns the list unchanged without throwing, and an IOException while
    	// reading is swallowed, keeping the names read up to that point.
    	if(f.exists()) {
    		FileInputStream fis = new FileInputStream(f);
        	BufferedReader br = new BufferedReader(new InputStreamReader(fis));

        	try{
        		String line;

        		while ((line = br.readLine()) != null) {
        			System.out.println("Line from Playlist: " + line);
        			// "#" directive lines and blank lines name no file and are skipped. Every other line
        			// is treated as a path and only its last segment is kept, e.g. "/music/a.mp3" becomes "a.mp3".
        			if (line.trim().isEmpty() || line.startsWith("#")) {
        				continue;
        			}
        			File fLine = new File (line);
        			System.out.println("Filename: " + fLine.getName());
        			filenames.add(fLine.getName());
        		}
        		br.close();
        	}
        	catch(IOException e)
        	{ }
    	}    		
    	return filenames;
    }

    /**************************************************************************/
    public class M3UHolder {
    	/**
    	 * Holds parallel arrays in which index n gives one entry's name in data and its URL in
    	 * url.
    	 */
    	private String[] data;
    	private String[] url;

    	public M3UHolder(String[] names, String[] urls)
    	{
    	  data=names;
    	  url=urls;
    	}

    	int getSize()
    	{
    	  // The size comes from the URL array alone and is 0 when that array is null; getName
    	  // reads data with the same index.
    	  return (url!=null) ? url.length : 0 ;
    	}

    	String getName(int n)
    	{
    	  return data[n];
    	}

    	String getUrl(int n)
    	{
    	  return url[n];
    	}
    }
    /**************************************************************************/
} // END CLASS - M3U_PARSER
