/*
 * Lets the user pick a rating from 0 to 5 stars for a track, starting from the track's current
 * rating. Each star tap stores the new value in rating, sends it at once to the caller's listener
 * as "SetRating" and repaints the stars. The dialog stays open, so the user can change the rating
 * again. When the dialog stops, onStop sends the last value as "SaveRating", so the caller can
 * apply the rating live and persist it once. Views and the background are set up in onCreate from
 * the shared Jukebox.theme.
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.tortevik.jukebox.utils.JukeboxUtils;

public class CustomDialogRating extends Dialog implements View.OnClickListener {

    public Activity c;
    public Dialog d;
    public ImageButton imgbtnFiveStar, imgbtnFourStar, imgbtnThreeStar, imgbtnTwoStar, imgbtnOneStar, imgbtnNoStars;
    /**
     * Only its rating is read, in the constructor, to seed the rating field.
     */
    public Track track;
    /**
     * Current rating, shared by the star handlers, setStars and onStop. It starts as the track's
     * own rating, so closing the dialog without any tap still reports that value as "SaveRating".
     */
    public int rating;
    
    LinearLayout layoutDialog;
   
    /**
     * Receives "SetRating" on each star tap and "SaveRating" from onStop, each with the value of
     * rating at that moment.
     */
    public interface myOnClickListener {
    	void onButtonClick(String btn, int rating);
    }
    
    public myOnClickListener myListener;

    public CustomDialogRating(Activity a, Track clickedSong, myOnClickListener myclick) {
        super(a);
        this.c = a;
        this.track = clickedSong;
        this.rating = clickedSong.getRating();
        this.myListener = myclick;      
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_rating);
        
        layoutDialog = (LinearLayout) findViewById(R.id.layoutDialog);
        
        imgbtnNoStars = (ImageButton) findViewById(R.id.imgbtnNoStars);
        imgbtnOneStar = (ImageButton) findViewById(R.id.imgbtnOneStar);
        imgbtnTwoStar = (ImageButton) findViewById(R.id.imgbtnTwoStar);
        imgbtnThreeStar = (ImageButton) findViewById(R.id.imgbtnThreeStar);
        imgbtnFourStar = (ImageButton) findViewById(R.id.imgbtnFourStar);
        imgbtnFiveStar = (ImageButton) findViewById(R.id.imgbtnFiveStar);
      
    	layoutDialog.setBackground(JukeboxUtils.createDialogDrawable(Jukebox.theme.getPrimaryLayoutColor(), Jukebox.theme.getIconColor()));     
        
        // Must come after the findViewById calls above, since setStars writes into those buttons.
        // It paints the track's existing rating before any tap.
        setStars();

        // Each handler sets rating first, so both the listener and setStars see the new value. For
        // example, tapping five stars while rating is 2 reports 5 and lights all five buttons.
        imgbtnFiveStar.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            	rating = 5;
            	myListener.onButtonClick("SetRating", rating);
            	setStars();
            }        	
        });
        
        imgbtnFourStar.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            	rating = 4;
            	myListener.onButtonClick("SetRating", rating);
            	setStars();
            }        	
        });
 
        imgbtnThreeStar.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            	rating = 3;
            	myListener.onButtonClick("SetRating", rating);
            	setStars();
            }        	
        });

        imgbtnTwoStar.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            	rating = 2;
            	myListener.onButtonClick("SetRating", rating);
            	setStars();
            }        	
        });
        
        imgbtnOneStar.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            	rating = 1;
            	myListener.onButtonClick("SetRating", rating);
            	setStars();
            }        	
        });

        // This button is the only way to clear a rating: it reports 0 and darkens every star.
        imgbtnNoStars.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            	rating = 0;
            	myListener.onButtonClick("SetRating", rating);
            	setStars();
            }        	
        });  
    }

    // Lights the first "rating" stars and darkens the rest
    private void setStars() {
    	// Stars are counted from the one-star end. With rating 3, the one-, two- and three-star
    	// buttons get the bright image and the four- and five-star buttons get the dark one. A
    	// value outside 0 to 5 matches no case and leaves the icons as they were. The no-stars
    	// button keeps its own image in every case.
    	switch (rating) {
    		case 0: 
    			imgbtnFiveStar.setImageResource(R.drawable.dark_star);
    			imgbtnFourStar.setImageResource(R.drawable.dark_star);
    			imgbtnThreeStar.setImageResource(R.drawable.dark_star);
    			imgbtnTwoStar.setImageResource(R.drawable.dark_star);
    			imgbtnOneStar.setImageResource(R.drawable.dark_star);
    			break;
    		case 1: 
    			imgbtnFiveStar.setImageResource(R.drawable.dark_star);
    			imgbtnFourStar.setImageResource(R.drawable.dark_star);
    			imgbtnThreeStar.setImageResource(R.drawable.dark_star);
    			imgbtnTwoStar.setImageResource(R.drawable.dark_star);
    			imgbtnOneStar.setImageResource(R.drawable.star);
    			break;
    		case 2: 
    			imgbtnFiveStar.setImageResource(R.drawable.dark_star);
    			imgbtnFourStar.setImageResource(R.drawable.dark_star);
    			imgbtnThreeStar.setImageResource(R.drawable.dark_star);
    			imgbtnTwoStar.setImageResource(R.drawable.star);
    			imgbtnOneStar.setImageResource(R.drawable.star);
    			break;
    		case 3: 
    			imgbtnFiveStar.setImageResource(R.drawable.dark_star);
    			imgbtnFourStar.setImageResource(R.drawable.dark_star);
    			imgbtnThreeStar.setImageResource(R.drawable.star);
    			imgbtnTwoStar.setImageResource(R.drawable.star);
    			imgbtnOneStar.setImageResource(R.drawable.star);
    			break;
    		case 4: 
    			imgbtnFiveStar.setImageResource(R.drawable.dark_star);
    			imgbtnFourStar.setImageResource(R.drawable.star);
    			imgbtnThreeStar.setImageResource(R.drawable.star);
    			imgbtnTwoStar.setImageResource(R.drawable.star);
    			imgbtnOneStar.setImageResource(R.drawable.star);
    			break;
    		case 5: 
    			imgbtnFiveStar.setImageResource(R.drawable.star);
    			imgbtnFourStar.setImageResource(R.drawable.star);
    			imgbtnThreeStar.setImageResource(R.drawable.star);
    			imgbtnTwoStar.setImageResource(R.drawable.star);
    			imgbtnOneStar.setImageResource(R.drawable.star);
    			break; 
    	}
    }
    
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Dialog calls onStop when it is dismissed, however that happens. So the last rating
    	// chosen, or the untouched starting one, reaches the caller from here as "SaveRating".
    	myListener.onButtonClick("SaveRating", rating);
    	System.out.println("onStop() called.");
    }

	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
	        case R.id.btnAddToQueue:
	            c.finish();
	            break;
	        case R.id.btnAddToQueueNext:
	            dismiss();
	            break;
	        default:
	            break;
    }
    dismiss();		
	}

}
