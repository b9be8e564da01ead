/*
 * Shows a bottom sheet with a row of quick actions, a horizontal list of followed users, and a
 * horizontal list of the selected user's public templates. onCreateView builds the action row in
 * code, wires both adapters and starts the followed-users request. Tapping a user calls
 * loadUserTemplates, and tapping a template or an action launches another activity and dismisses
 * the sheet. The context and host activity captured in onAttach are shared by view building and by
 * every launch, so onAttach must run before onCreateView. Request callbacks switch visibility
 * among the progress bar, header, list and message views of each section.
 */
package com.welderex.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.welderex.CreatorActivity;
import com.welderex.api.EventApi;
import com.welderex.api.SocialApi;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.template.TemplateDetailActivity;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.media.MediaUtils;
import com.live.hootout.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CreatorOptionsDialog extends BottomSheetDialogFragment {

    private static final String TAG = CreatorOptionsDialog.class.getName();

    /**
     * Set in onAttach and used to build the option row views and layout managers, and to start the
     * link and text screens.
     */
    private Context context;
    /**
     * Stays null if getActivity returned null at attach time; template and camera launches and
     * setTextFromResource all depend on it.
     */
    private FragmentActivity hostActivity;
    private TextView closeButton;
    private CloseClickListener closeClickListener;
    private LinearLayout basicOptionsHolder;
    private LinearLayout followedUsersHolder;

    private ProgressBar usersLoadingBar;
    private TextView noFollowedUsersText;
    private RecyclerView followedUsersRecycler;
    private LinearLayoutManager followedUsersLayoutManager;
    private UsersAdapter usersAdapter;
    private TextView selectUserHeader;

    private FrameLayout templatesHolder;
    private ProgressBar templatesLoadingBar;
    private TextView selectTemplateHeader;
    private TextView noTemplatesText;
    private RecyclerView templatesRecycler;
    private LinearLayoutManager templatesLayoutManager;
    private TemplatesAdapter templatesAdapter;
    /**
     * Created on the first user tap and reused for later taps, so its callbacks stay bound to the
     * same view fields.
     */
    private EventApi templateRequest;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (getActivity() != null) {
            this.hostActivity = getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both adapters are set before loadFollowedUsers runs so its callback has a live adapter
        // to fill; each call to onCreateView issues a new followed-users request.
        View view = inflater.inflate(R.layout.fragment_creator_options, container, false);
        closeButton = (TextView) view.findViewById(R.id.btn_close_creator_options);

        basicOptionsHolder = (LinearLayout) view.findViewById(R.id.basic_options_holder);
        followedUsersHolder = (LinearLayout) view.findViewById(R.id.followed_users_holder);
        usersLoadingBar = (ProgressBar) view.findViewById(R.id.users_loading_progressbar);
        noFollowedUsersText = (TextView) view.findViewById(R.id.text_no_followed_users_msg);

        templatesLoadingBar = (ProgressBar) view.findViewById(R.id.templates_loading_progressbar);
        noTemplatesText = (TextView) view.findViewById(R.id.text_no_templates_msg);

        selectUserHeader = (TextView) view.findViewById(R.id.select_user_header);
        selectTemplateHeader = (TextView) view.findViewById(R.id.select_template_header);

        followedUsersRecycler = (RecyclerView) view.findViewById(R.id.followed_users_recyclerview);
        followedUsersLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        usersAdapter = new UsersAdapter();
        followedUsersRecycler.setLayoutManager(followedUsersLayoutManager);
        followedUsersRecycler.setAdapter(usersAdapter);

        templatesHolder = (FrameLayout) view.findViewById(R.id.templates_holder);
        templatesRecycler = (RecyclerView) view.findViewById(R.id.user_templates_recyclerview);
        templatesLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        templatesAdapter = new TemplatesAdapter();
        templatesRecycler.setLayoutManager(templatesLayoutManager);
        templatesRecycler.setAdapter(templatesAdapter);

        addOptionItems(basicOptionsHolder);

        loadFollowedUsers();

        closeClickListener = new CloseClickListener();
        closeButton.setOnClickListener(closeClickListener);

        return view;
    }

    /**
     * Builds a circular, center-cropped hierarchy with the blank profile picture as placeholder; a
     * new one is built per call because each drawee view needs its own hierarchy.
     */
    private GenericDraweeHierarchy buildRoundAvatarHierarchy(Context context) {
        Drawable placeholder = context.getResources().getDrawable(R.drawable.blank_profile_picture);
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
        RoundingParams roundingParams = new RoundingParams();
        roundingParams.setRoundAsCircle(true);
        builder.setRoundingParams(roundingParams);
        builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        builder.setPlaceholderImage(placeholder, ScalingUtils.ScaleType.CENTER_CROP);
        return builder.build();

    }

    /**
     * Labels come from string resources, and the same strings later drive both the icon lookup and
     * the click dispatch.
     */
    private void addOptionItems(LinearLayout viewGroup) {
        String[] options = {
                getResources().getString(R.string.bookmark_short),
                getResources().getString(R.string.camera),
                getResources().getString(R.string.create)};

        // Only the last index passes true: with three labels, indices 0 and 1 get false and index
        // 2 gets true.
        for (int i = 0; i < options.length; i++) {
            if (i < options.length - 1) {
                addOptionItem(viewGroup, options[i], false);
            }
            else {
                addOptionItem(viewGroup, options[i], true);
            }
        }
    }

    private void addOptionItem(LinearLayout viewGroup, String option, boolean isLast) {
        LinearLayout optionHolder = new LinearLayout(context);
        optionHolder.setOrientation(LinearLayout.VERTICAL);
        optionHolder.setGravity(Gravity.CENTER_HORIZONTAL);
        optionHolder.setTag(option);
        // Added to the parent before its layout params are read, because addView supplies the
        // LinearLayout params that the cast below relies on; reading them earlier would return
        // null.
        viewGroup.addView(optionHolder);
        LinearLayout.LayoutParams optionLayoutParams = (LinearLayout.LayoutParams) optionHolder.getLayoutParams();
        optionLayoutParams.width = WelderexHelper.dpToPx(64);
        optionLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Every item gets a 16dp start margin and only the last also gets a 16dp end margin, so
        // three 64dp items span 3 × 64 + 4 × 16 = 256dp.
        if (!isLast) {
            optionLayoutParams.setMarginStart(WelderexHelper.dpToPx(16));
        }
        if (isLast) {
            optionLayoutParams.setMarginStart(WelderexHelper.dpToPx(16));
            optionLayoutParams.setMarginEnd(WelderexHelper.dpToPx(16));
        }
        optionHolder.setLayoutParams(optionLayoutParams);

        SimpleDraweeView optionIcon = new SimpleDraweeView(context);
        // Added before its params are read, for the same reason as the holder; the icon is 48dp
        // square with 8dp below it before the label.
        optionHolder.addView(optionIcon);
        LinearLayout.LayoutParams optionIconLayoutParams = (LinearLayout.LayoutParams) optionIcon.getLayoutParams();
        optionIconLayoutParams.width = WelderexHelper.dpToPx(48);
        optionIconLayoutParams.height = WelderexHelper.dpToPx(48);
        optionIconLayoutParams.setMargins(0,0,0,WelderexHelper.dpToPx(8));
        optionIcon.setLayoutParams(optionIconLayoutParams);

        int drawableResourceId = getOptionIcon(option);
        optionIcon.setHierarchy(buildRoundAvatarHierarchy(optionIcon.getContext()));
        // A res scheme URI whose path is the drawable id lets the drawee load a bundled drawable
        // through the same pipeline as remote images.
        optionIcon.setImageURI(new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(drawableResourceId))
                .build());

        TextView optionText = new TextView(context);
        optionHolder.addView(optionText);
        optionText.setText(option);
        // getDimension returns pixels, hence the pixel unit; the value is truncated to an int
        // first.
        optionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.creator_options_welderex_links));
        optionText.setAllCaps(true);
        optionText.setTextColor(ContextCompat.getColor(context, R.color.black));
        LinearLayout.LayoutParams optionTextLayoutParams = (LinearLayout.LayoutParams) optionText.getLayoutParams();
        optionTextLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        optionTextLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        optionText.setLayoutParams(optionTextLayoutParams);
        optionText.setGravity(Gravity.CENTER_HORIZONTAL);

        // The tag set above carries the label, so the listener dispatches on text rather than on
        // view identity.
        optionHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = v.getTag().toString();
                onOptionSelected(tag);
            }
        });
    }

    /**
     * Matching here ignores case. Any label that matches none of the strings falls back to
     * welderex_logo.
     */
    private int getOptionIcon(String option) {
        if (option.equalsIgnoreCase(getResources().getString(R.string.link)) ||
                option.equalsIgnoreCase(getResources().getString(R.string.bookmark_short))) {
            return R.drawable.logo_share_link;
        }
        else if (option.equalsIgnoreCase(getResources().getString(R.string.camera))) {
            return R.drawable.logo_camera;
        }
        else if (option.equalsIgnoreCase(getResources().getString(R.string.create))) {
            return R.drawable.logo_pencil;
        }
        return R.drawable.welderex_logo;
    }

    /**
     * Labels are compared case-sensitively with equals, unlike getOptionIcon. dismiss runs after
     * every branch, including a label that matches none, and after openCreatorCamera has already
     * started its activity.
     */
    private void onOptionSelected(String option) {
        Intent intent;

        if (option.equals(getResources().getString(R.string.link))) {
            intent = new Intent(context, LinkActivity.class);
            context.startActivity(intent);
        }
        else if (option.equals(getResources().getString(R.string.bookmark_short))) {
            intent = new Intent(context, LinkActivity.class);
            context.startActivity(intent);
        }
        else if (option.equals(getResources().getString(R.string.camera))) {
            openCreatorCamera();
        }
        else if (option.equals(getResources().getString(R.string.create))) {
            intent = new Intent(context, TextToContentActivity.class);
            context.startActivity(intent);
        }
        dismiss();
    }

    private void loadFollowedUsers() {

        // The callbacks of this anonymous subclass drive the users section: showLoading shows only
        // the progress bar, and onError hides the whole users holder and shows a failure message.
        SocialApi request = new SocialApi(TAG, 100) {
            @Override
            protected void showLoading() {
                usersLoadingBar.setVisibility(View.VISIBLE);
                followedUsersRecycler.setVisibility(View.GONE);
                selectUserHeader.setVisibility(View.GONE);
                noFollowedUsersText.setVisibility(View.GONE);
            }
            @Override
            protected void hideLoading() {
            }
            @Override
            public void onError() {
                followedUsersHolder.setVisibility(View.GONE);
                usersLoadingBar.setVisibility(View.GONE);
                noFollowedUsersText.setVisibility(View.VISIBLE);
                setTextFromResource(noFollowedUsersText, R.string.failed_to_retreive_user_data);
            }
            // A null payload, or a list that becomes empty after filtering, falls through to the
            // no-users message at the bottom; only a non-empty list fills the adapter and returns
            // early.
            @Override
            public void onDataLoaded(Object _data) {
                if (_data != null) {
                    ThumbnailResponse thumbnailResponse = (ThumbnailResponse) _data;
                    usersLoadingBar.setVisibility(View.GONE);
                    List<ThumbnailItem> followedUsers = thumbnailResponse.getThumbnailContainer();
                    // Filters before the size check and before handing the list to the adapter.
                    // The adapter copies the filtered contents.
                    removeCurrentUser(followedUsers);
                    if (followedUsers.size() > 0) {
                        usersAdapter.setUsers(followedUsers);
                        usersAdapter.notifyDataSetChanged();
                        noFollowedUsersText.setVisibility(View.GONE);
                        selectUserHeader.setVisibility(View.VISIBLE);
                        followedUsersRecycler.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                selectUserHeader.setVisibility(View.GONE);
                followedUsersRecycler.setVisibility(View.GONE);
                usersLoadingBar.setVisibility(View.GONE);
                noFollowedUsersText.setVisibility(View.VISIBLE);
                setTextFromResource(noFollowedUsersText, R.string.following_no_users);
            }
        };
        request.getFollowingUsers(0);
    }

    /**
     * Removes, in place through the iterator, every entry whose user id equals AppUtils.userPrefix
     * parsed as an int, so the list must support removal. The prefix is parsed again for each
     * entry, and a non-numeric prefix makes parseInt throw NumberFormatException.
     */
    private void removeCurrentUser(List<ThumbnailItem> users) {
        Iterator<ThumbnailItem> itr = users.listIterator();
        while (itr.hasNext()) {
            ThumbnailItem user = itr.next();
            if (user.getUserId().intValue() == Integer.parseInt(AppUtils.userPrefix)) {
                itr.remove();
            }
        }
    }

    /**
     * Each call requests the given user's public events; the first call creates templateRequest,
     * whose showLoading also reveals the templates holder through setTemplatesVisible.
     */
    private void loadUserTemplates(String userId) {

        if (templateRequest == null) {
            templateRequest = new EventApi(TAG) {
                @Override
                protected void showLoading() {
                    setTemplatesVisible(true);
                    templatesLoadingBar.setVisibility(View.VISIBLE);
                    noTemplatesText.setVisibility(View.GONE);
                    templatesRecycler.setVisibility(View.GONE);
                    selectTemplateHeader.setVisibility(View.GONE);
                }
                @Override
                protected void hideLoading() {
                }
                @Override
                public void onError() {
                    selectTemplateHeader.setVisibility(View.GONE);
                    templatesRecycler.setVisibility(View.GONE);
                    templatesLoadingBar.setVisibility(View.GONE);
                    noTemplatesText.setVisibility(View.VISIBLE);
                    setTextFromResource(noTemplatesText, R.string.failed_to_retreive_template_data);
                }
                // The recycler is made visible up front and hidden again in the else branch, so a
                // null response, a null list or an empty list all end on the no-templates message.
                @Override
                public void onDataLoaded(Object obj) {
                    templatesRecycler.setVisibility(View.VISIBLE);
                    templatesLoadingBar.setVisibility(View.GONE);
                    noTemplatesText.setVisibility(View.GONE);
                    EventsDTO userEvents = (EventsDTO) obj;
                    if (userEvents != null && userEvents.getEventsList() != null && !userEvents.getEventsList().isEmpty()) {
                        templatesAdapter.setItems(userEvents.getEventsList());
                        templatesAdapter.notifyDataSetChanged();
                        selectTemplateHeader.setVisibility(View.VISIBLE);
                    }
                    else {
                        selectTemplateHeader.setVisibility(View.GONE);
                        templatesRecycler.setVisibility(View.GONE);
                        templatesLoadingBar.setVisibility(View.GONE);
                        noTemplatesText.setVisibility(View.VISIBLE);
                        setTextFromResource(noTemplatesText, R.string.no_templates_for_user);
                    }
                }
            };
        }
        templateRequest.getUserPublicEvents(null, userId);
    }

    /**
     * Attaches an empty argument bundle; the dialog reads no arguments.
     */
    public static CreatorOptionsDialog newInstance() {
        CreatorOptionsDialog f = new CreatorOptionsDialog();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Dismisses only when the clicked view has the close button id; any other id falls to the
     * default branch and does nothing.
     */
    private class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_close_creator_options:
                    dismiss();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Keeps its own list and copies incoming users into it, so later changes to the caller's list
     * do not reach the rows.
     */
    private class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UserViewHolder> {

        private List<ThumbnailItem> users;
        private int selectedPosition;

        public UsersAdapter() {
            if (users == null) {
                users = new ArrayList<>();
            }
        }

        /**
         * A null argument leaves the current users unchanged instead of clearing them.
         */
        public void setUsers(List<ThumbnailItem> _users) {
            replaceUsers(_users);
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.creator_options_users_item,
                            parent, false);

            return new UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            // Position and user are captured at bind time, and the click listener below uses these
            // captured values.
            final int adapterPosition = holder.getAdapterPosition();
            final ThumbnailItem user = this.users.get(adapterPosition);

            // The profile image URL is built from the item's picture path; a missing name shows as
            // empty text, and any other name passes through formatText.
            String profilePicUrl = MediaUtils.buildProfileImageUrl(user.getProfilePicPath());
            holder.image.setHierarchy(buildAvatarHierarchy(holder.image.getContext()));
            holder.image.setImageURI(Uri.parse(profilePicUrl));

            String userName;
            if (user.getName() == null) {
                userName = "";
            } else {
                userName = user.getName();
                userName = WelderexHelper.formatText(userName);
            }
            holder.name.setText(userName);

            int margin = (adapterPosition < this.users.size() - 1) ? 0 : 0;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.rootView.getLayoutParams();
            layoutParams.setMarginEnd(WelderexHelper.dpToPx(margin));
            holder.rootView.setLayoutParams(layoutParams);

            // A tap records the position, rebinds every row, and requests templates for that user,
            // passing the user id as a string.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = adapterPosition;
                    notifyDataSetChanged();
                    loadUserTemplates(user.getUserId().toString());
                }
            });

        }

        @Override
        public int getItemCount() {
            return this.users.size();
        }

        /**
         * Clearing before addAll replaces the previous contents instead of appending to them.
         */
        private void replaceUsers(List<ThumbnailItem> _users) {
            if (this.users == null)
                this.users = new ArrayList<ThumbnailItem>();

            if (_users != null) {
                this.users.clear();
                this.users.addAll(_users);
            }
        }

        public class UserViewHolder extends RecyclerView.ViewHolder {

            SimpleDraweeView image;
            TextView name;
            LinearLayout rootView;

            public UserViewHolder(View itemView) {
                super(itemView);
                image = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
                name = (TextView) itemView.findViewById(R.id.text_name);
                rootView = (LinearLayout) itemView.findViewById(R.id.root_view);
            }
        }
    }

    /**
     * Unrounded hierarchy with welderex_bg_vertical as placeholder, used for template thumbnails.
     */
    private GenericDraweeHierarchy buildBackgroundHierarchy(Context context) {
        Drawable imgBg = context.getResources().getDrawable(R.drawable.welderex_bg_vertical);

        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
        builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        builder.setPlaceholderImage(imgBg, ScalingUtils.ScaleType.CENTER_CROP);
        return builder.build();
    }

    /**
     * Same configuration as buildRoundAvatarHierarchy; this one serves the user rows, and the
     * other serves the option icons.
     */
    private GenericDraweeHierarchy buildAvatarHierarchy(Context context) {
        Drawable placeholder = context.getResources().getDrawable(R.drawable.blank_profile_picture);
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
        RoundingParams roundingParams = new RoundingParams();
        roundingParams.setRoundAsCircle(true);
        builder.setRoundingParams(roundingParams);
        builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        builder.setPlaceholderImage(placeholder, ScalingUtils.ScaleType.CENTER_CROP);
        return builder.build();
    }

    /**
     * Copies incoming events into its own list in the same way as UsersAdapter, and setItems with
     * null keeps the current list.
     */
    private class TemplatesAdapter extends RecyclerView.Adapter<TemplatesAdapter.TemplateViewHolder> {

        private List<EventsDataDTO> events;

        public TemplatesAdapter() {
            if (this.events == null) {
                this.events = new ArrayList<EventsDataDTO>();
            }
        }

        public void setItems(List<EventsDataDTO> items) {
            replaceItems(items);
        }

        @Override
        public int getItemCount() {
            return this.events.size();
        }

        @Override
        public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.creator_options_templates_item,
                            parent, false);

            return new TemplateViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final TemplateViewHolder holder, int position) {
            final int adapterPosition = holder.getAdapterPosition();
            final EventsDataDTO event = events.get(adapterPosition);

            // The event path is the thumbnail URI and is also passed on as TEMPLATEIMGURL when the
            // detail screen opens.
            String imageUrl = event.getPath();

            holder.image.setHierarchy(buildBackgroundHierarchy(holder.image.getContext()));
            holder.image.setImageURI(Uri.parse(imageUrl));

            String tags;
            if (event.getEventTags() == null) {
                tags = "";
            } else {
                tags = event.getEventTags();
                tags = WelderexHelper.formatText(tags);
            }
            holder.name.setText(tags);

            // Only the last item gets a 4dp end margin: with three events, positions 0 and 1 get
            // 0dp and position 2 gets 4dp.
            int margin = (adapterPosition < this.events.size() - 1) ? 0 : 4;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.rootView.getLayoutParams();
            layoutParams.setMarginEnd(WelderexHelper.dpToPx(margin));
            holder.rootView.setLayoutParams(layoutParams);

            // The listener captures the event bound here, so a tap opens the item shown at bind
            // time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEventDetail(event);
                }
            });

        }

        private void replaceItems(List<EventsDataDTO> _events) {
            if (this.events == null)
                this.events = new ArrayList<EventsDataDTO>();

            if (_events != null) {
                this.events.clear();
                this.events.addAll(_events);
            }
        }

        /**
         * Relies on hostActivity, set in onAttach, both to build the intent and to launch it.
         */
        private void openEventDetail(EventsDataDTO eventDetailsDTO) {
            Intent intent;

            // Template type 2 opens the template detail screen, all others go straight to the creator
            if (eventDetailsDTO.getMajorTemplateType().intValue() == 2) {
                // The detail screen also receives the content id as TEMPLATEVIDURL, the path as
                // TEMPLATEIMGURL and the event under eventDetailsId.
                intent = new Intent(hostActivity, TemplateDetailActivity.class);
                intent.putExtra("TEMPLATEVIDURL", eventDetailsDTO.getContentId());
                intent.putExtra("TEMPLATEIMGURL", eventDetailsDTO.getPath());
                intent.putExtra("eventDetailsId", eventDetailsDTO);
            }
            else {
                intent = new Intent(hostActivity, CreatorActivity.class);
            }
            // These extras are set for both destinations, so either screen receives the event
            // under eventDetailsDTO, applied-event mode and a false reply flag.
            intent.putExtra("IS_EVENT_HOMEPAGE", true);
            intent.putExtra("IS_EVENTAPPLIEDMODE", true);
            intent.putExtra("eventDetailsDTO", eventDetailsDTO);
            intent.putExtra("IS_REPLYMODE", false);
            intent.putExtra("CHANNELS", (String) null);
            intent.putExtra("parentId", 0);
            intent.putExtra("BACKFROM_ACTIVITY", "SEARCH_ACTIVITY");
            // REORDER_TO_FRONT brings an existing instance of the target activity forward instead
            // of stacking a new one, and the zero transition suppresses the animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            hostActivity.startActivity(intent);
            hostActivity.overridePendingTransition(0, 0);

            dismiss();
        }

        public class TemplateViewHolder extends RecyclerView.ViewHolder {

            SimpleDraweeView image;
            TextView name;
            LinearLayout rootView;

            public TemplateViewHolder(View itemView) {
                super(itemView);
                image = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
                name = (TextView) itemView.findViewById(R.id.text_name);
                rootView = (LinearLayout) itemView.findViewById(R.id.root_view);
            }
        }
    }

    /**
     * Called only from the template request's showLoading, so the holder is revealed on the first
     * template load.
     */
    private void setTemplatesVisible(boolean visible) {
        if (visible) {
            templatesHolder.setVisibility(View.VISIBLE);
        }
        else {
            templatesHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Callbacks can arrive after the fragment is detached; the guard then skips only the text,
     * while the visibility changes made by the caller still run.
     */
    private void setTextFromResource(TextView view, int resourceId) {
        if (this.hostActivity == null || !isAdded()) {
            return;
        }
        view.setText(this.hostActivity.getResources().getString(resourceId));
    }
    /**
     * Starts the creator with reply mode off and a different back-from marker than template
     * launches; dismissal is left to onOptionSelected.
     */
    private void openCreatorCamera() {
        Intent liveIntent = new Intent(hostActivity, CreatorActivity.class);
        liveIntent.putExtra("IS_REPLYMODE", false);
        liveIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        liveIntent.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY");
        hostActivity.startActivity(liveIntent);
        hostActivity.overridePendingTransition(0, 0);
    }
}
