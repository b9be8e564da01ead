/*
 * Displays one scrolling list made of a group section followed by a friend section, and turns taps
 * on it into selection changes or into screens being opened. getItem and getItemCount treat the
 * two lists as one run of positions. The group section always begins with a shared header item,
 * plus a "no groups" placeholder when it is empty. onBindViewHolder styles each row as a header, a
 * placeholder or a normal row. Taps either open an activity or flip the item's seen flag, which
 * holds the checked state; each flip is reported through the abstract onFilterChanged. Subclasses
 * also get delete clicks in edit mode through onGroupClicked.
 */
package com.welderex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welderex.feed2.ThumbnailItem;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.AddNewFriendActivity;
import com.welderex.CreateGroupActivity;
import com.welderex.GroupDetailsActivity;
import com.welderex.custom.TimerFragment;
import com.welderex.ui.common.BottomBarColorResolver;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.media.MediaUtils;
import com.live.hootout.R;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;

import java.util.ArrayList;

public abstract class FriendListAdapter extends RecyclerView.Adapter<FriendListAdapter.FriendViewHolder> {
	/**
	 * groups stays null until setGroups runs; getItem and getItemCount then count only friends.
	 */
	private ArrayList<ThumbnailItem> friends = null, groups = null;
	private boolean editMode = false;
    private boolean friendsFirst=false;
    /**
     * Called by an item's delete view, which is shown only in edit mode and only for items whose
     * isDownloaded is true.
     */
    public abstract void onGroupClicked(ThumbnailItem group);
	private Activity activity;
    private TimerFragment fragment;
    private BottomBarColorResolver colorResolver =new BottomBarColorResolver();
    /**
     * Each header is one reused instance per adapter; the builder methods below relabel it and
     * return that same object.
     */
    ThumbnailItem groupsHeader=new ThumbnailItem();
    ThumbnailItem friendsHeader=new ThumbnailItem();
    ThumbnailItem noResultsHeader=new ThumbnailItem();

    /**
     * Receives the item's channel id, its new checked state and its isDownloaded flag each time
     * toggleSelection flips a row.
     */
    public abstract void onFilterChanged(String hootname, boolean isSeen, boolean isGroup);



    /**
     * activity must be assigned first, because dpToPx and the header labels read its resources.
     * setFriendsFirst must run before setItems, which checks the flag. The locale is applied
     * before any header label is loaded, so labels come out in the selected language.
     */
    public FriendListAdapter(ArrayList<ThumbnailItem> friends, Activity activity, TimerFragment fragment , boolean friendsFirst){
        this.activity = activity;
        WelderexHelper.setAppLocale(activity,WelderexHelper.getSelectedLanguage(activity.getApplication()));
        // 15 dp and 20 dp; at density 2.0 this gives 30 px and 40 px. The field initializers that
        // set these to 0 run before the constructor body, so these values are the ones kept.
        this.verticalPadding = dpToPx(15);
        this.horizontalPadding = dpToPx(20);
        this.setFriendsFirst(friendsFirst);
        this.setItems(friends,activity,fragment);

    }

    /**
     * Leaves friendsFirst false, so no friends header is put in front of the list.
     */
    public FriendListAdapter(ArrayList<ThumbnailItem> friends, Activity activity, TimerFragment fragment){
        this.activity = activity;
        WelderexHelper.setAppLocale(activity,WelderexHelper.getSelectedLanguage(activity.getApplication()));
        this.verticalPadding = dpToPx(15);
        this.horizontalPadding = dpToPx(20);
        this.setItems(friends,activity,fragment);
    }

    /**
     * The input is copied, so the header and placeholder are added to the copy and not to the
     * caller's list. The existing groups list is cleared and refilled rather than replaced.
     */
    public void setGroups(ArrayList<ThumbnailItem> groups) {
        ArrayList<ThumbnailItem> groups2=new ArrayList<>(groups);
        boolean addNoGroups=false;
        if (this.groups!=null){
            this.groups.clear();
        }
        else{
            this.groups = new ArrayList<>();
        }
        // Emptiness is tested before the header is added, since afterwards the size is at least 1.
        // Example: an empty input becomes [header, placeholder], and two groups become [header,
        // g1, g2].
        if (groups2.size()<=0){
            addNoGroups=true;
        }
        groups2.add(0,groupsHeaderItem());
        if (addNoGroups){
            groups2.add(1,noResultsItem());
        }
        this.groups.addAll(groups2);
        notifyDataSetChanged();
    }

    public void setFriendsFirst(boolean friendsFirst) {
        this.friendsFirst = friendsFirst;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Does not notify the adapter, so the list on screen changes only after the caller triggers a
     * refresh. groups stays non-null, and its section then counts as zero rows.
     */
    public void clearGroups() {
        if (this.groups != null){
            this.groups.clear();
        }
    }

    /**
     * Returns a copy of the group section with its header removed; the no-groups placeholder stays
     * if present. groups must be non-null here, and onBindViewHolder checks that before calling.
     */
    public ArrayList<ThumbnailItem> getSelectedItems() {
        ArrayList<ThumbnailItem> res = new ArrayList<>(this.groups);
        res.remove(this.groupsHeaderItem());
        return res;
    }

    public boolean isFriendsFirst() {
        return friendsFirst;
    }

    public boolean isEditMode() {
        return editMode;
    }

	/**
	 * Positions below groups.size() index into groups; the rest are shifted past it into friends.
	 * Example: with 3 group entries, position 5 maps to friends.get(2).
	 */
	private ThumbnailItem getItem(int position){
		if (groups != null) {
			if (position < groups.size())
				return groups.get(position);

			position -= groups.size();
		}

		return friends.get(position);
	}
	/**
	 * A new circular, center-cropped hierarchy is built on each call, with the blank group picture
	 * as a FIT_XY placeholder.
	 */
	private com.facebook.drawee.generic.GenericDraweeHierarchy buildGroupHierarchy(Context context){

        RoundingParams roundingParams=new RoundingParams();
		roundingParams.setRoundAsCircle(true);


        Drawable backgroundResource2 = context.getResources().getDrawable(R.drawable.blank_group_picture);

        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
		builder.setRoundingParams(roundingParams);

        builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        builder.setPlaceholderImage(backgroundResource2, ScalingUtils.ScaleType.FIT_XY);

        return builder.build();
	}

    /**
     * Same setup as the group hierarchy, except that the placeholder is the bgblank3 drawable.
     */
    private com.facebook.drawee.generic.GenericDraweeHierarchy buildFriendHierarchy(Context context){

        RoundingParams roundingParams=new RoundingParams();

        roundingParams.setRoundAsCircle(true);

        Drawable backgroundResource2 = context.getResources().getDrawable(R.drawable.bgblank3);
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
        builder.setRoundingParams(roundingParams);
        builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        builder.setPlaceholderImage(backgroundResource2, ScalingUtils.ScaleType.FIT_XY);

        return builder.build();

    }
	
	/**
	 * The checked state lives in the item's seen flag, reached through the holder at this
	 * position. The new state is copied into setShowNothig and then reported, with isDownloaded
	 * passed as the group flag.
	 */
	private void toggleSelection(FriendViewHolder holder,ThumbnailItem item,int position){
		holder.setChecked(!holder.isChecked(position), position);
        item.setShowNothig(holder.isChecked(position));
        String hootName=item.getChannelId();
        boolean checked=holder.isChecked(position);
        boolean isGroup=item.isDownloaded();
        onFilterChanged(hootName,checked,isGroup);

    }
    /**
     * Keeps the caller's list itself, not a copy. With friendsFirst set, it removes the friends
     * header before inserting it at index 0, so a list that already holds that header object ends
     * up with it once, at the top.
     */
    private void setItems(ArrayList<ThumbnailItem> friends, Activity context, TimerFragment fragment) {
        if(isFriendsFirst()) {
            friends.remove(friendsHeaderItem());
            friends.add(0,friendsHeaderItem());
        }
        this.friends=friends;
        this.fragment=fragment;

    }
    /**
     * Converts using the activity's display metrics and truncates the result to an int.
     */
    private int dpToPx(int dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }
    private int horizontalPadding=0;
    private int verticalPadding=0;

    /**
     * The label is reloaded from resources on each call, so it follows the current locale. This
     * mutates and returns the shared header instance.
     */
    private ThumbnailItem friendsHeaderItem(){
        String headerLabel=activity.getResources().getString(R.string.friends);
        friendsHeader.setAltName(headerLabel);
        friendsHeader.setDirty(true);
        return friendsHeader;
    }
    /**
     * onBindViewHolder later recognises this header by comparing its label with the same string
     * resource.
     */
    private ThumbnailItem groupsHeaderItem(){
        String headerLabel=activity.getResources().getString(R.string.group);
        groupsHeader.setAltName(headerLabel);
        groupsHeader.setDirty(true);
        groupsHeader.setToChange(false);
        return groupsHeader;
    }
    /**
     * Returns the shared placeholder. It is recognised at bind time by its label text and centered
     * in its row.
     */
    private ThumbnailItem noResultsItem(){
        String headerLabel=activity.getResources().getString(R.string.no_groups_found);
        noResultsHeader.setAltName(headerLabel);
        noResultsHeader.setDirty(false);
        noResultsHeader.setToChange(false);
        return noResultsHeader;
    }
    /**
     * Unlike the other builders, this one makes a new item on each call. Callers can place it in
     * the friend list, where its label makes it render as a centered placeholder.
     */
    public ThumbnailItem createNoFriendsItem(){
        String headerLabel=activity.getResources().getString(R.string.no_friends_found);
        ThumbnailItem item=new ThumbnailItem();
        item.setAltName(headerLabel);
        item.setDirty(false);
        item.setToChange(false);
        return item;
    }
	/**
	 * The total is the group entries, header and placeholder included, plus the friends.
	 */
	@Override
	public int getItemCount() {
		if (groups != null)
			return groups.size() + friends.size();
		
		return friends.size();
	}
	
	/**
	 * Every row inflates the same layout; onBindViewHolder reshapes it for headers, placeholders
	 * and normal rows.
	 */
	@Override
	public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_friend_item, parent, false);
		return new FriendViewHolder(itemView, viewType);
	}
	/**
	 * The item is serialized into a Bundle under "thumbDTO", and that bundle goes into the intent
	 * under "data". Request 1001 is started through the fragment when one was given, so the result
	 * comes back to the fragment and not to the activity.
	 */
	private void openGroupDetails(ThumbnailItem thumbnailItem){
        Intent intent = new Intent(activity, GroupDetailsActivity.class);
        Bundle data = new Bundle();
        data.putSerializable("thumbDTO", thumbnailItem);
        intent.putExtra("data", data);
        if (fragment==null){
            activity.startActivityForResult(intent, 1001);
        }
        else{
            fragment.startActivityForResult(intent, 1001);
        }
    }
    /**
     * Request codes 901 and 902 are always started from the activity, even when a fragment was
     * given.
     */
    private void openAddFriend(){
        Intent intent = new Intent(activity, AddNewFriendActivity.class);
        activity.startActivityForResult(intent, 901);
    }
    private void openCreateGroup(){
        Intent intent = new Intent(activity, CreateGroupActivity.class);
        activity.startActivityForResult(intent, 902);

    }

    /**
     * Holders are recycled, so each branch below sets visibility, colors, padding, margins and
     * layout rules explicitly instead of relying on layout defaults. The item is looked up by the
     * holder's current adapter position.
     */
    @Override
	public void onBindViewHolder(final FriendViewHolder holder, int position) {
		final ThumbnailItem item = getItem(holder.getAdapterPosition());
		String label = item.getAltName();
		// Writes the item's own seen value back and shows the matching check drawable.
		holder.setChecked(item.isSeen(), holder.getAdapterPosition());
		// Header rows hide the check, avatar and second name line, use a gray background and drop
		// the card margins.
		if (item.isHeader()){
            holder.checkView.setVisibility(View.GONE);
            holder.avatarView.setVisibility(View.GONE);
            holder.hootNameView.setVisibility(View.GONE);
            holder.nameView.setTextColor(colorResolver.getColor(activity,R.color.friendsgroup_headers_color));
            RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)holder.nameView.getLayoutParams();
            params.removeRule(RelativeLayout.CENTER_IN_PARENT);
            holder.nameView.setLayoutParams(params);
            holder.cardView.setBackgroundColor(colorResolver.getColor(activity,R.color.gray_light));
            // Vertical padding is the 15 dp value minus 10 px. Example: at density 2.0 this gives
            // 20 px top and bottom and 40 px at the sides.
            holder.cardView.setPadding(this.horizontalPadding,this.verticalPadding-10,this .horizontalPadding,this.verticalPadding-10);
            ViewGroup.MarginLayoutParams params2 = (RecyclerView.LayoutParams) holder.cardView.getLayoutParams();
            params2.setMargins(0,0,0,0);
            holder.cardView.setLayoutParams(params2);
            int iconChar=-1;
            // The header kind is found by matching its label against the localized strings. The
            // groups header opens group creation and the friends header opens add-friend. If
            // neither matches, iconChar stays -1 and the button is left unchanged.
            if (item.getAltName().equals(activity.getResources().getString(R.string.group))){
                iconChar=R.string.icon_friends;
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCreateGroup();
                    }
                });

            }
            else if (item.getAltName().equals(activity.getResources().getString(R.string.friends))) {
                iconChar = R.string.icon_user_add;
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAddFriend();
                    }
                });
            }
            if (iconChar!=-1){
                holder.actionButton.setVisibility(View.VISIBLE);
                // The icon is set as text, taken from a string resource.
                holder.actionButton.setText(activity.getResources().getString(iconChar));
            }
        }
        else{
		    // Placeholders are identified by their label text alone; they get a white background
		    // and a name line centered in the row.
		    if (item.getAltName().equals(activity.getResources().getString(R.string.no_groups_found)) || item.getAltName().equals(activity.getResources().getString(R.string.no_friends_found))){
                holder.checkView.setVisibility(View.GONE);
                holder.avatarView.setVisibility(View.GONE);
                holder.hootNameView.setVisibility(View.GONE);
                holder.cardView.setBackgroundColor(colorResolver.getColor(activity,R.color.white));
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setTextColor(colorResolver.getColor(activity,R.color.friendsgroup_headers_color));
                RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)holder.nameView.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
                holder.nameView.setLayoutParams(params);
            }
            else{
                // Normal rows restore the check, avatar and second line, the 15 dp and 20 dp
                // margins, and the uncentered name that a placeholder binding may have changed.
                holder.checkView.setVisibility(View.VISIBLE);
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.hootNameView.setVisibility(View.VISIBLE);
                holder.nameView.setTextColor(colorResolver.getColor(activity,R.color.activity_background));
                holder.cardView.setBackgroundColor(Color.TRANSPARENT);
                holder.cardView.setPadding(0,0,0 ,0);
                ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) holder.cardView.getLayoutParams();
                params.setMargins(horizontalPadding,verticalPadding,horizontalPadding,verticalPadding);
                holder.cardView.setLayoutParams(params);
                RelativeLayout.LayoutParams nameParams=(RelativeLayout.LayoutParams)holder.nameView.getLayoutParams();
                nameParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                holder.nameView.setLayoutParams(nameParams);

            }
            // The header action button is hidden on every non-header row.
            holder.actionButton.setVisibility(View.GONE);
        }
		// In edit mode the checkmark is always hidden. The delete view appears only for items
		// whose isDownloaded is true.
		if(isEditMode()) {
			holder.checkView.setVisibility(View.GONE);
			if(item.isDownloaded()) {
				holder.deleteView.setVisibility(View.VISIBLE);
				holder.deleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onGroupClicked(item);
					}
				});
			}
			else {
				holder.deleteView.setVisibility(View.GONE);
			}
		} else {
			holder.deleteView.setVisibility(View.GONE);
		}
		// Text, images and click wiring below are applied only to items that have a label.
		if(label != null) {
			label = label.trim();

			if (item.isToChange()) {
				WelderexHelper.identity(label);
			}

			holder.nameView.setText(label);
            // The second line is cleared to an empty string when there is no alternate label, so a
            // recycled row does not keep earlier text.
            if (item.getAltLabel() != null) {
                String altLabel = item.getAltLabel();
                WelderexHelper.identity(altLabel);
                item.setAltLabel(altLabel);
                holder.hootNameView.setText(item.getAltLabel());
            }
            else {
                holder.hootNameView.setText("");
            }
			// Earlier listeners are dropped before new ones are attached, and only when not in
			// edit mode.
			holder.nameView.setOnClickListener(null);
			holder.nameView.setClickable(false);
			holder.avatarView.setOnClickListener(null);
			holder.avatarView.setClickable(false);
			// getPlayerInfo supplies the image path. isDownloaded items get the small-image URL
			// and the others get the profile-image URL. Rows with an image always get the friend
			// hierarchy.
			String imgUrl = item.getPlayerInfo();
            if (imgUrl!=null && !item.isHeader()) {
                if (item.isDownloaded()) // downloaded
                    imgUrl = MediaUtils.buildSmallImageUrl(imgUrl);
                else
                    imgUrl = MediaUtils.buildProfileImageUrl(imgUrl);
                Uri uri = Uri.parse(imgUrl);
                holder.avatarView.setImageURI(uri);
                holder.avatarView.setHierarchy(buildFriendHierarchy(activity));
                holder.avatarView.setTag(item);

                // Outside edit mode, an item found in the group section (by equals) opens its
                // details, and any other item toggles its selection.
                if (!isEditMode()) {
                    if (groups != null && getSelectedItems().contains(item)) {
                        holder.nameView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openGroupDetails(item);
                            }
                        });
                        holder.avatarView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openGroupDetails(item);
                            }
                        });
                    } else {
                        holder.nameView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                toggleSelection(holder, item, holder.getAdapterPosition());
                            }
                        });
                        holder.avatarView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                toggleSelection(holder, item, holder.getAdapterPosition());
                            }
                        });
                    }
                }
            }
            else if (!isEditMode()) {
                if (item.isDownloaded()) { // downloaded
                    holder.avatarView.setHierarchy(buildGroupHierarchy(holder.avatarView.getContext()));
                }
            }
		
			// Outside edit mode, a tap anywhere on the row toggles selection. In edit mode the
			// row's listener is cleared, which leaves only the delete view active.
			if (!isEditMode()) {
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toggleSelection(holder, item, holder.getAdapterPosition());
					}
				});
			} else {
				holder.itemView.setOnClickListener(null);
			}
		}




        
    }

	/**
	 * An inner class, so it reads the adapter's activity, color resolver and getItem. The checked
	 * state is stored in the item, not here, so it is kept when the holder is recycled.
	 */
	public class FriendViewHolder extends RecyclerView.ViewHolder {
		private SimpleDraweeView avatarView;
		private ImageView checkView;
        private TextView actionButton;
		protected TextView nameView,hootNameView;
		ViewGroup cardView;
		TextView deleteView;



		public FriendViewHolder(View v, int viewType) {
			super(v);
            nameView = (TextView) v.findViewById(R.id.tvprofName);
            hootNameView = (TextView) v.findViewById(R.id.tvHootName);
            // The starting name color; onBindViewHolder sets it again for each kind of row.
            nameView.setTextColor(colorResolver.getColor(activity,R.color.activity_background));

			avatarView = (SimpleDraweeView) v.findViewById(R.id.ivprofPic);
			checkView = (ImageView) v.findViewById(R.id.checkedImg);
            actionButton= (TextView) v.findViewById(R.id.btn_add_group_or_friends);
            cardView=(ViewGroup) v.findViewById(R.id.rlMainCardView);
            deleteView = (TextView) v.findViewById(R.id.delete_user);
			
		}
		
		/**
		 * position is an adapter position, resolved through getItem across both sections. The seen
		 * flag is written before the drawable is swapped.
		 */
		public void setChecked(boolean isChecked, int position) {
			getItem(position).setSeen(isChecked);
			checkView.setImageDrawable((isChecked ? activity.getResources().getDrawable(R.drawable.image_checked) : activity.getResources().getDrawable(R.drawable.image_unchecked)));
		}
		
		/**
		 * Reads the seen flag of the item at this adapter position.
		 */
		public boolean isChecked(int position) {
			return getItem(position).isSeen();
		}
		

    }
	
}
