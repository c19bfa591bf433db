/*
 * Builds the rows of a navigation drawer as a two-level expandable RecyclerView list, where a
 * parent row is either a stats header or a menu entry with an icon and a name, and a child row
 * shows a name. Parent items must be NavParentObject and children NavChildObject, since both bind
 * methods cast to them. The adapter records whether a parent has children before the holder binds,
 * and the holder uses that to choose between forwarding taps to the ClickListener and toggling
 * expansion. Child taps are forwarded as "Playlist" or "BrowsingOption". Theme colours come from
 * the static Jukebox.theme when each holder is created.
 */
package com.tortevik.jukebox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.tortevik.jukebox.utils.JukeboxUtils;

import java.util.List;

public class NavigationExpandableAdapter extends ExpandableRecyclerAdapter<
                                NavigationExpandableAdapter.MenuItemViewHolder,
                                NavigationExpandableAdapter.ChildItemViewHolder>
        {
    /**
     * Created once from the constructor's context and reused to inflate every parent and child
     * row.
     */
    private LayoutInflater mInflator;
    private Context context;
    /**
     * Receives every forwarded tap; while it is null, taps on childless parents and on children do
     * nothing, though parents with children still toggle expansion.
     */
    private ClickListener clickListener;

    /**
     * Callback for navigation taps: type is "Parent", "Playlist" or "BrowsingOption", position is
     * the holder's adapter position at tap time, and clicked is the item's name.
     */
    public interface ClickListener {
        void itemClicked(View view, String type, int position, String clicked);
    }

    public NavigationExpandableAdapter(Context context, @NonNull List<? extends ParentListItem>
            parentItemList) {
        // The parent list goes to the library adapter, which drives the create and bind callbacks
        // below.
        super(parentItemList);
        this.context = context;
        mInflator = LayoutInflater.from(context);
    }

    @Override
    public MenuItemViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View menuItemView = mInflator.inflate(R.layout.nav_drawer_parent, parentViewGroup, false);
        return new MenuItemViewHolder(menuItemView, context);
    }

    @Override
    public ChildItemViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
        View childItemView = mInflator.inflate(R.layout.nav_drawer_child, childViewGroup, false);
        return new ChildItemViewHolder(childItemView);
    }

    @Override
    public void onBindParentViewHolder(MenuItemViewHolder parentViewHolder, final int position,
                                       ParentListItem parentListItem) {
        final NavParentObject parentObject = (NavParentObject) parentListItem;
        // hasChildren must be set before bind() runs, because bind() reads it to choose the click
        // listener; an empty child list also hides the expand arrow.
        if(parentListItem.getChildItemList().size() == 0){
            parentViewHolder.mParentDropDownArrow.setVisibility(View.GONE);
            parentViewHolder.hasChildren = false;
        }else{
            parentViewHolder.mParentDropDownArrow.setVisibility(View.VISIBLE);
            parentViewHolder.hasChildren = true;
        }
        parentViewHolder.bind(parentObject);
    }

    @Override
    public void onBindChildViewHolder(ChildItemViewHolder childViewHolder, final int position,
                                      Object childListItem) {
        // The cast throws ClassCastException if the child list holds anything other than
        // NavChildObject.
        final NavChildObject childObject = (NavChildObject)childListItem;
        childViewHolder.bind(childObject);
    }

    /**
     * Holder for both kinds of parent row; a recycled holder can switch between header and menu
     * entry, so bind() resets visibility, size, background and listener in each branch.
     */
    class MenuItemViewHolder extends ParentViewHolder {
        /**
         * Arrow angles in degrees: 0 while collapsed and 180, turned the other way, while
         * expanded.
         */
        private static final float INITIAL_POSITION = 0.0f;
        private static final float ROTATED_POSITION = 180f;
        public RelativeLayout layoutParentItem,mHeaderLayout;
        public ImageButton mParentDropDownArrow;
        public ImageView imgIcon;
        public TextView txtParentItem,txtTrackCnt,txtPlayCnt,txtArtistCnt,txtAppTitle;
        /**
         * Set by onBindParentViewHolder on every bind and read in bind() to decide what a tap
         * does.
         */
        public boolean hasChildren;
        private Context context;
        public MenuItemViewHolder(View itemView,Context context) {
            super(itemView);
            this.context = context;
            layoutParentItem =(RelativeLayout) itemView.findViewById(R.id.layoutParentItem);
            txtParentItem = (TextView) itemView.findViewById(R.id.txtParentItem);
            mParentDropDownArrow = (ImageButton) itemView.findViewById(R.id.imgbtnExpandArrow);
            imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
            mHeaderLayout = (RelativeLayout) itemView.findViewById(R.id.imgDrawerHeader);
            txtTrackCnt = (TextView) itemView.findViewById(R.id.txtTrackCnt);
            txtPlayCnt = (TextView) itemView.findViewById(R.id.txtPlayCnt);
            txtArtistCnt = (TextView) itemView.findViewById(R.id.txtArtistCnt);
            txtAppTitle = (TextView) itemView.findViewById(R.id.txtAppTitle);
            // Theme colours are applied once, when the holder is created; only the row background,
            // which the header clears, is set again on each bind.
            layoutParentItem.setBackgroundResource(Jukebox.theme.getListViewBgColor());
            txtParentItem.setTextColor(Jukebox.theme.getPrimaryTextColor());
            // Of these three background calls the last one wins, so the header shows the theme's
            // header drawable instead of the plain colour.
            mHeaderLayout.setBackground(null);
            mHeaderLayout.setBackgroundColor(Jukebox.theme.getHeaderColor());
            mHeaderLayout.setBackground(Jukebox.theme.getHeaderDrawable());
            // The three counts use the header text colour passed through adjustAlpha with 0.7f,
            // while the app title keeps the full colour.
            txtTrackCnt.setTextColor(JukeboxUtils.adjustAlpha(Jukebox.theme.getHeaderPrimaryTextColor(), 0.7f));
            txtArtistCnt.setTextColor(JukeboxUtils.adjustAlpha(Jukebox.theme.getHeaderPrimaryTextColor(), 0.7f));
            txtPlayCnt.setTextColor(JukeboxUtils.adjustAlpha(Jukebox.theme.getHeaderPrimaryTextColor(), 0.7f));
            txtAppTitle.setTextColor(Jukebox.theme.getHeaderPrimaryTextColor());
        }

        public void bind(final NavParentObject parentObject) {
            if(parentObject.isHeader() == false) {
                mHeaderLayout.setVisibility(View.GONE);
                layoutParentItem.setBackgroundResource(Jukebox.theme.getListViewBgColor());
                txtParentItem.setVisibility(View.VISIBLE);
                imgIcon.setVisibility(View.VISIBLE);
                // The row size is fixed in dp and converted to pixels for this screen: at density
                // 2.0, 48dp becomes 96px high and 280dp becomes 560px wide, and the int cast drops
                // any fraction.
                ViewGroup.LayoutParams params = layoutParentItem.getLayoutParams();
                int height_in_dp = 48;
                int height_in_pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height_in_dp, context.getResources().getDisplayMetrics());
                int width_in_dp = 280;
                int width_in_pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width_in_dp, context.getResources().getDisplayMetrics());
                params.height= height_in_pixels;
                params.width= width_in_pixels;
                // Reapplying the params requests a layout with the changed size, which matters
                // when this holder last showed the 140dp header.
                layoutParentItem.setLayoutParams(params);
                txtParentItem.setText(parentObject.getName());
                imgIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), parentObject.getIconDrawableId(),null));
                if(hasChildren == false) {
                    // A childless entry sends its tap to the ClickListener with the current
                    // adapter position, and a tap on "Settings" first increments the usage counter
                    // in Jukebox.usageData.
                    layoutParentItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            System.out.println("Parent On click called. " + parentObject.getName());
                            if (clickListener != null) {
                                String type = "Parent";
                                if(parentObject.getName().equals("Settings")){
                                    Jukebox.usageData.setSettingsClicks(Jukebox.usageData.getSettingsClicks() + 1);
                                }
                                clickListener.itemClicked(v, type, getAdapterPosition(), parentObject.getName());
                            }
                        }
                    });
                } else{
                    // Clicking a parent with children toggles its expansion
                    layoutParentItem.setOnClickListener(this);
                    // Registering the holder on both views replaces any listener left from an
                    // earlier childless binding and makes a tap on either view toggle expansion.
                    itemView.setOnClickListener(this);
                }
            } else{
                // Header branch: shows the track and artist counts from Jukebox's static
                // statistics, hides the play count, name, icon and arrow, and sizes the row to
                // 140dp by 280dp (280px by 560px at density 2.0).
                txtTrackCnt.setText("Songs: " + Jukebox.statTrackCnt);
                txtArtistCnt.setText("Artists: " + Jukebox.statArtistCnt);
                txtPlayCnt.setVisibility(View.INVISIBLE);
                txtParentItem.setVisibility(View.GONE);
                imgIcon.setVisibility(View.GONE);
                mParentDropDownArrow.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = layoutParentItem.getLayoutParams();
                int height_in_dp = 140;
                int height_in_pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height_in_dp, context.getResources().getDisplayMetrics());
                int width_in_dp = 280;
                int width_in_pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width_in_dp, context.getResources().getDisplayMetrics());
                params.height= height_in_pixels;
                params.width= width_in_pixels;
                layoutParentItem.setLayoutParams(params);
                // Clearing the row background and click listener undoes what an earlier menu-entry
                // binding set on this recycled holder.
                layoutParentItem.setBackground(null);
                layoutParentItem.setOnClickListener(null);
                mHeaderLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Sets the arrow angle directly without animation, 180 degrees when expanded and 0 when
         * collapsed; setRotation needs API 11 (Honeycomb), so older devices keep the arrow
         * unrotated.
         */
        @SuppressLint("NewApi")
        @Override
        public void setExpanded(boolean expanded) {
            super.setExpanded(expanded);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                if(expanded){
                    mParentDropDownArrow.setRotation(ROTATED_POSITION);
                }else{
                    mParentDropDownArrow.setRotation(INITIAL_POSITION);
                }
            }
        }
        /**
         * Plays a 200ms rotation about the arrow's centre that ends at 0 degrees, starting from
         * 180 when expanded is true and from -180 otherwise, so the two cases turn in opposite
         * directions; setFillAfter keeps the final frame once the animation ends.
         */
        @Override
        public void onExpansionToggled(boolean expanded) {
            super.onExpansionToggled(expanded);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                RotateAnimation rotateAnimation;
                if(expanded) {
                    rotateAnimation = new RotateAnimation(ROTATED_POSITION,
                            INITIAL_POSITION,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                } else {
                    rotateAnimation = new RotateAnimation(-1 * ROTATED_POSITION,
                            INITIAL_POSITION,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                }

                rotateAnimation.setDuration(200);
                rotateAnimation.setFillAfter(true);
                mParentDropDownArrow.startAnimation(rotateAnimation);
            }
        }
    }

    /**
     * Holder for child rows; theme colours are set once at creation, and bind() only sets the name
     * and the listener.
     */
    class ChildItemViewHolder extends ChildViewHolder {
        public TextView txtChildItem;
        public RelativeLayout layoutChildItem;

        public ChildItemViewHolder(View itemView) {
            super(itemView);
            txtChildItem = (TextView) itemView.findViewById(R.id.txtChildItem);
            layoutChildItem = (RelativeLayout) itemView.findViewById(R.id.layoutChildItem);
            layoutChildItem.setBackgroundResource(Jukebox.theme.getListViewBgColor());
            txtChildItem.setTextColor(Jukebox.theme.getPrimaryTextColor());
        }

        public void bind(final NavChildObject childObject) {
            txtChildItem.setText(childObject.getName());
            // A new listener is attached on every bind so the tap reports this child's name; the
            // type is "Playlist" for playlist children and "BrowsingOption" otherwise.
            layoutChildItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("On click called.");
                    if (clickListener != null) {
                        String type;
                        if(childObject.getIsPlaylist()){
                            type = "Playlist";
                        }else{
                            type = "BrowsingOption";
                        }
                        clickListener.itemClicked(v, type, getAdapterPosition(), childObject.getName());
                    }
                }
            });
        }
    }

    /**
     * Can be called at any time, because the listeners read the field when tapped, so the latest
     * listener receives all later taps.
     */
    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
