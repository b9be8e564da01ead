/*
 * Shows the comments of one feed item in a list, posts a new comment from the text field, lets the
 * user delete their own comments, and removes itself from its close button. onCreateView finds the
 * views and then calls loadComments, whose callback either builds a new CommentAdapter from the
 * returned list or shows the empty layout. Posting and deleting both call loadComments again once
 * the server reports success, and they move the host activity's count up or down by one. Each row
 * binds its text and time at once. The author's name and picture come later, from the
 * fragment-wide user cache or a profile fetch, and are guarded by the row's tag, which holds the
 * user id.
 */
package com.welderex.comments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.DebouncedClickListener;
import com.welderex.FeedReactionsActivity;
import com.welderex.api.CommentApi;
import com.welderex.api.ProfileApi2;
import com.welderex.model.CommentHolder;
import com.welderex.model.CommentTable;
import com.welderex.model.UsersDTO;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.MediaUtils;
import com.welderex.utils.TimeAgoFormatter;
import com.welderex.utils.UrlUtils;
import com.live.hootout.R;

import androidx.collection.LongSparseArray;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.api.response.ApiResponse;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

public class CommentsFragment extends Fragment implements View.OnClickListener {
    /**
     * Class name, handed to every API object this fragment creates as its tag.
     */
    private static final String logTag = CommentsFragment.class.getName();

    private RecyclerView commentsRecycler;
    private EditText commentInput;
    /**
     * Both this and activity are set in onAttach; toasts, dialogs and the layout manager read
     * them, so they must be set before any load or click runs.
     */
    private Context appContext;
    private FragmentActivity activity;
    /**
     * Each instance holds its own ids. They are also stored in the arguments, so a fragment the
     * system recreates reads them back in onCreate.
     */
    private Integer feedId;
    private Integer postId;
    /**
     * Stays null until the first non-empty load, and each later non-empty load replaces it with a
     * new adapter.
     */
    private CommentAdapter commentAdapter;
    private RelativeLayout noCommentsLayout;
    private ProgressBar progressBar;
    private LinearLayoutManager layoutManager;
    /**
     * Static, so every instance shares the value read last in onAttach or onCreateView; rows
     * compare it with en, hi and mr to pick a time-ago formatter.
     */
    private static String language;
    /**
     * Profiles keyed by user id, filled by row fetches and kept for the fragment's lifetime, so
     * later rows by a cached author bind without a request.
     */
    private LongSparseArray<UsersDTO> userCache = new LongSparseArray<>();
    /**
     * A null id leaves its key out of the bundle, and onCreate then reads that id back as null.
     */
    public static Fragment newInstance(Integer feedId, Integer postId) {
        CommentsFragment commentsFragment = new CommentsFragment();

        commentsFragment.feedId = feedId;
        commentsFragment.postId = postId;
        Bundle args = new Bundle();
        if(feedId != null) {
            args.putInt("feedId", feedId);
        }
        if(postId != null) {
            args.putInt("postId", postId);
        }
        commentsFragment.setArguments(args);

        return commentsFragment;
    }

    /**
     * Only the close button is handled: the keyboard is hidden, the fragment removes itself, and a
     * FeedReactionsActivity host is then told to clear its detail.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_close) {
            WelderexHelper.hideKeyboard(commentInput);
            FragmentTransaction fragmentTransaction = this.activity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commit();
            if(this.activity instanceof FeedReactionsActivity) {
                ((FeedReactionsActivity) this.activity).clearDetail();
            }
        }
    }

    /**
     * Binds CommentTable entries to feed_comment_item rows; it keeps the list it was given rather
     * than a copy, so clearComments empties the loaded list itself.
     */
    private class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
        private List<CommentTable>  comments;

        public CommentAdapter(List<CommentTable> comments) {
            this.comments = comments;
        }

        public class CommentViewHolder extends RecyclerView.ViewHolder {
            public SimpleDraweeView profileImage;
            public TextView userName;
            public TextView commentText;
            public TextView commentDate;
            public TextView deleteButton;

            public CommentViewHolder(View view) {
                super(view);

                profileImage = (SimpleDraweeView) view.findViewById(R.id.sdrawee_prof_pic);
                userName = (TextView)view.findViewById(R.id.user_name);
                commentText = (TextView)view.findViewById(R.id.comment_text);
                commentDate = (TextView)view.findViewById(R.id.comment_date);
                deleteButton = (TextView)view.findViewById(R.id.btn_delete_comment);
            }
        }

        public void clearComments() {
            if(this.comments != null) {
                this.comments.clear();
            }
        }

        @Override
        public int getItemCount() {
            // The list must be non-null; loadComments only builds an adapter from a non-empty
            // list.
            return comments.size();
        }

        @Override
        public CommentsFragment.CommentAdapter.CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_comment_item, parent, false);
            return new CommentViewHolder(v);
        }

        /**
         * Builds a fresh hierarchy on each call: a circular bitmap with a 6-pixel gray_light
         * border, the image fitted inside, and the blank profile picture stretched as the
         * placeholder.
         */
        private GenericDraweeHierarchy buildHierarchy(Context context) {
            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setRoundAsCircle(true);
            roundingParams.setBorder(context.getResources().getColor(R.color.gray_light), 6F);
            roundingParams.setRoundingMethod(RoundingParams.RoundingMethod.BITMAP_ONLY);

            Resources resources = context.getResources();
            Drawable placeholderImage = resources.getDrawable(R.drawable.blank_profile_picture);

            GenericDraweeHierarchyBuilder genericHierarchyBuilder = new GenericDraweeHierarchyBuilder(resources);
            genericHierarchyBuilder.setRoundingParams(roundingParams);
            genericHierarchyBuilder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            genericHierarchyBuilder.setPlaceholderImage(placeholderImage, ScalingUtils.ScaleType.FIT_XY);
            return genericHierarchyBuilder.build();
        }

        private DraweeController buildController(SimpleDraweeView sdview, Uri uri) {
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();

            // Passing the view's current controller lets Fresco reuse it instead of building a new
            // one.
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(request)
                    .setAutoPlayAnimations(true)
                    .setOldController(sdview.getController());
            return controllerBuilder.build();
        }

        /**
         * A null user leaves the row blank. The name and the picture are handled separately, so a
         * failed name decode still lets the picture load.
         */
        private void bindUser(UsersDTO user, CommentViewHolder holder) {
            if(user != null) {

                String decodedUserName = null;
                try {
                    // The name's characters are turned back into bytes one per character and
                    // decoded as UTF-8, so text whose UTF-8 bytes were read as Latin-1 is
                    // restored; for example "Ã©" becomes "é".
                    decodedUserName = new String(user.getDisplayName().getBytes("ISO-8859-1"), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    AppLog.verboseWithThrowable("DEBUG", "UnsupportedEncodingException", e);
                }

                if(decodedUserName != null) {
                    holder.userName.setText(decodedUserName);
                }

                String imageUrl = UrlUtils.buildProfileImageUrl(user.getImgUrl());

                GenericDraweeHierarchy hierarchy = buildHierarchy(holder.profileImage.getContext());
                // onBindViewHolder sets the tag to this user's id before calling here. If a row
                // bound to user 42 is rebound to user 7 before the image arrives, its tag reads 7,
                // so the callback drops 42's picture.
                final Object rowUser = holder.itemView.getTag();
                // The image loads asynchronously. The hierarchy and controller are set on the
                // holder from the callback, not during this bind, if the row still shows this user.
                new MediaUtils(){
                    @Override
                    public void onImageLoaded(boolean success, Uri uri, int requestId) {
                        if(rowUser != null && !rowUser.equals(holder.itemView.getTag())) {
                            return;
                        }
                        DraweeController controller = buildController(holder.profileImage, uri);
                        holder.profileImage.setHierarchy(hierarchy);
                        holder.profileImage.setController(controller);
                    }
                }.loadImage(imageUrl, holder.profileImage.getContext());
            }
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position) {
            // A null entry leaves a recycled row showing what it was last bound to.
            final CommentTable comment = this.comments.get(position);

            if(comment != null) {
                String decodedCommentText = null;
                try {
                    // Same Latin-1 to UTF-8 step as for names; the text then goes through
                    // decodeUnicodeEscapes, since postComment sends Java-escaped text.
                    decodedCommentText = new String(comment.getComment().getBytes("ISO-8859-1"), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    AppLog.verboseWithThrowable("DEBUG", "UnsupportedEncodingException", e);
                }
                if(decodedCommentText != null) {
                    holder.commentText.setText(WelderexHelper.decodeUnicodeEscapes(decodedCommentText));
                }
                // The value is read as epoch milliseconds and shown relative to now; any language
                // other than en, hi or mr leaves the date blank.
                long createdTimestamp = comment.getCommentDate();
                Date createdDate = new Date(createdTimestamp);
                Date timenow = new Date();

                String timeAgo = "";
                if(CommentsFragment.language.equals("en")) {
                    timeAgo = TimeAgoFormatter.englishAgo(createdDate, timenow);
                } else if(CommentsFragment.language.equals("hi")) {
                    timeAgo = TimeAgoFormatter.hindiAgo(createdDate, timenow);
                } else if(CommentsFragment.language.equals("mr")) {
                    timeAgo = TimeAgoFormatter.marathiAgo(createdDate, timenow);
                }
                holder.commentDate.setText(timeAgo);


                // The name and picture are cleared first. A cached profile is bound at once.
                // Otherwise it is fetched, then cached, and bound on success if the row still shows
                // this user. Errors leave the name and picture blank, and two rows with the same
                // uncached id each start a fetch.
                final Long userId = comment.getUserId();
                holder.itemView.setTag(userId);
                holder.userName.setText("");
                holder.profileImage.setController(null);
                if(userId != null) {
                    if(userCache.get(userId.longValue()) != null) {
                        bindUser(userCache.get(userId.longValue()), holder);
                    } else {
                        ProfileApi2 profileApi = new ProfileApi2(logTag) {
                            @Override
                            public void onDataLoaded(Object response) {
                                final UsersDTO user = (UsersDTO) response;

                                if(user != null) {
                                    userCache.put(userId.longValue(), user);
                                    if(userId.equals(holder.itemView.getTag())) {
                                        bindUser(user, holder);
                                    }
                                }
                            }

                            @Override
                            public void onError() {

                            }

                            @Override
                            protected void showLoading() {

                            }

                            @Override
                            protected void hideLoading() {

                            }
                        };
                        profileApi.loadUserBasicInfo(userId.toString());
                    }
                }

                // The button appears only when the comment's user id equals the number parsed from
                // AppUtils.userPrefix; every other row, including those with no user id, hides it.
                if(userId != null && userId.equals(Long.parseLong(AppUtils.userPrefix))) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                }
                // A new listener is set on every bind so it holds this row's current comment, and
                // the comment id is read only when the button is clicked.
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String commentId = Long.toString(comment.getId().longValue());

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(CommentsFragment.this.getResources().getString(R.string.do_you_want_to_delete_comment))
                                .setCancelable(true)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.cancel();
                                    }
                                })
                                .setPositiveButton(CommentsFragment.this.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    // The delete request starts and the dialog closes at once,
                                    // without waiting for the server's answer.
                                    public void onClick(DialogInterface dialog, int id) {
                                        CommentApi commentApi = new CommentApi(CommentsFragment.logTag) {
                                            @Override
                                            public void onError() {
                                                AppUtils.showLongToast(CommentsFragment.this.appContext.getResources().getString(R.string.failed_to_delete_comment), CommentsFragment.this.activity);
                                            }

                                            @Override
                                            public void onDataLoaded(Object response) {
                                                ApiResponse apiResponse = (ApiResponse) response;
                                                if (apiResponse != null && apiResponse.getSuccess()) {
                                                    // On success the host, which must be a
                                                    // FeedReactionsActivity here, lowers its count by
                                                    // one and the list reloads; a null or unsuccessful
                                                    // response shows the same failure toast as onError.
                                                    AppUtils.showLongToast(CommentsFragment.this.appContext.getResources().getString(R.string.comment_deleted_successfully), CommentsFragment.this.activity);
                                                    ((FeedReactionsActivity)CommentsFragment.this.activity).addToCount(-1);
                                                    CommentsFragment.this.loadComments();

                                                } else {
                                                    AppUtils.showLongToast(CommentsFragment.this.appContext.getResources().getString(R.string.failed_to_delete_comment), CommentsFragment.this.activity);
                                                }
                                            }

                                            @Override
                                            protected void showLoading() {

                                            }

                                            @Override
                                            protected void hideLoading() {

                                            }
                                        };
                                        commentApi.deleteComment(commentId);
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton(CommentsFragment.this.getResources().getString(R.string.update_linkedin_app_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }

        }


    }
    private void setNoCommentsVisible(boolean visible) {
        if(visible) {
            this.noCommentsLayout.setVisibility(View.VISIBLE);
        } else {
            this.noCommentsLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Does nothing when feedId is null. It always asks for page 0 of the feed's comments;
     * showLoading reveals the progress bar and both outcomes hide it again.
     */
    private void loadComments() {
        if(this.feedId != null) {
            CommentApi commentApi = new CommentApi(logTag) {
                @Override
                public void onError() {
                    // A failed load hides the list and shows the empty layout, as an empty result
                    // does.
                    CommentsFragment.this.progressBar.setVisibility(View.GONE);
                    CommentsFragment.this.commentsRecycler.setVisibility(View.GONE);
                    CommentsFragment.this.setNoCommentsVisible(true);
                }

                @Override
                public void onDataLoaded(Object response) {
                    boolean visible = false;
                    CommentsFragment.this.progressBar.setVisibility(View.GONE);
                    final CommentHolder holder = (CommentHolder)response;

                    // A null holder or an empty list shows the empty layout and empties any
                    // existing adapter's list. For example, deleting the last comment reloads an
                    // empty list, and clearing the old adapter removes that row from the screen.
                    if(holder != null && holder.getComments().size() > 0) {
                        CommentsFragment.this.commentAdapter = new CommentAdapter(holder.getComments());
                        CommentsFragment.this.commentsRecycler.setAdapter(CommentsFragment.this.commentAdapter);
                        CommentsFragment.this.commentsRecycler.setVisibility(View.VISIBLE);
                    } else {
                        visible = true;
                        if (CommentsFragment.this.commentAdapter != null) {
                            CommentsFragment.this.commentAdapter.clearComments();
                            CommentsFragment.this.commentAdapter.notifyDataSetChanged();
                        }
                    }
                    CommentsFragment.this.setNoCommentsVisible(visible);
                }

                @Override
                protected void showLoading() {
                    CommentsFragment.this.progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected void hideLoading() {

                }
            };
            commentApi.loadComments(0, this.feedId.toString());
        }
    }
    /**
     * Only an empty field is rejected, so text made of spaces is still sent. feedId and postId
     * must both be non-null, because both are turned into strings for the request.
     */
    private void postComment() {
        if(TextUtils.isEmpty(commentInput.getText().toString())) {
            AppUtils.showLongToast(getResources().getString(R.string.comment_cannot_be_empty), this.activity);
            return;
        }

        WelderexHelper.hideKeyboard(commentInput);

        CommentApi commentApi = new CommentApi(logTag) {
            @Override
            public void onError() {
                AppUtils.showLongToast(appContext.getResources().getString(R.string.failed_to_post_comment), CommentsFragment.this.activity);
            }

            @Override
            public void onDataLoaded(Object response) {
                ApiResponse apiResponse = (ApiResponse)response;
                // On success the field is cleared, the host, which must be a
                // FeedReactionsActivity, raises its count by one, and the list reloads.
                if(apiResponse != null && apiResponse.getSuccess()) {

                    AppUtils.showLongToast(appContext.getResources().getString(R.string.comment_posted_successfully), CommentsFragment.this.activity);
                    commentInput.setText("");
                    ((FeedReactionsActivity)CommentsFragment.this.activity).addToCount(1);
                    CommentsFragment.this.loadComments();
                } else {
                    AppUtils.showLongToast(appContext.getResources().getString(R.string.failed_to_post_comment), CommentsFragment.this.activity);
                }
            }

            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }
        };
        // What is sent is the Java-escaped text, not the raw input.
        String userComment = org.apache.commons.lang3.StringEscapeUtils.escapeJava(commentInput.getText().toString());

        commentApi.addComment(this.feedId.toString(), this.postId.toString(), userComment);
    }
    /**
     * Runs before onCreate and onCreateView, so activity and appContext are ready when the layout
     * manager, the toasts and the first load need them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(this.getActivity() != null) {
            this.activity = this.getActivity();
        }
        this.appContext = context;

        CommentsFragment.language = WelderexHelper.getSelectedLanguage(this.appContext);
    }

    /**
     * Reads the ids back from the arguments before onCreateView, so the first loadComments uses
     * them even for a fragment the system recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            this.feedId = args.containsKey("feedId") ? Integer.valueOf(args.getInt("feedId")) : null;
            this.postId = args.containsKey("postId") ? Integer.valueOf(args.getInt("postId")) : null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_feed_comment, container, false);
        CommentsFragment.language = WelderexHelper.getSelectedLanguage(this.appContext);

        this.commentsRecycler = (RecyclerView) v.findViewById(R.id.comments_recyclerview);
        this.commentInput = (EditText) v.findViewById(R.id.comment_edittext);
        TextView closeButton = (TextView) v.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        TextView commentButton = (TextView) v.findViewById(R.id.btn_comment);
        commentButton.setOnClickListener(new DebouncedClickListener() {
            @Override public void onThrottledClick(View v) {
                CommentsFragment.this.postComment();
            }
        });

        this.noCommentsLayout = (RelativeLayout)v.findViewById(R.id.no_comments_ui);
        // The empty layout starts hidden and is shown only after a load reports no comments or
        // fails.
        this.setNoCommentsVisible(false);

        this.progressBar = (ProgressBar) v.findViewById(R.id.comments_loading_progressbar);

        layoutManager = new LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false);
        this.commentsRecycler.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(commentsRecycler.getContext(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.divider_linear_layout));
        this.commentsRecycler.addItemDecoration(dividerItemDecoration);

        // The load starts only after every view its callbacks touch (progress bar, list, empty
        // layout) has been found.
        this.loadComments();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
