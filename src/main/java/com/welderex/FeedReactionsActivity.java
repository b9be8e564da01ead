/*
 * Shows a list of posts in a ViewPager and builds a PostDetailView for each page only when the
 * adapter needs it. The pages list stays index-aligned with posts, and each slot is null until its
 * page exists. A 100 ms delayed task on the Handler resumes and plays only the selected page, and
 * onPause and onDestroy cancel that task and release the players. Comments and participants
 * fragments share detail_container; opening one calls finishMediaAction on the shown page, and
 * clearDetail hands control back with onCloseDetail. When the first post is the root of a thread,
 * its reactions are fetched after onCreate and inserted right after it.
 */
package com.welderex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.live.hootout.R;
import com.welderex.api.IxnoRixClient;
import com.welderex.comments.CommentsFragment;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.database.AppDatabase;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;
import com.welderex.home_page.MyPostActivity;
import com.welderex.ui.DetailListener;
import com.welderex.ui.ParticipantsFragment;
import com.welderex.ui.PostDetailView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen post viewer. It pages through the posts the caller hands over (the Bundle
 * "bundleListMainFeeds", else the single "mainFeedThumbnailDTO" / "notificationThumbDTO"), shows
 * each one with a PostDetailView, and opens the comments and the participants of the shown post
 * over it.
 */
public class FeedReactionsActivity extends MyFeedsReplyActivity implements HashtagEditDialogFragment.HashtagEditListener {
    /**
     * showComments and showParticipants look up these tags, so a second tap does not add another
     * copy of the same overlay.
     */
    private static final String COMMENTS_TAG = "COMMENTS_FRAGMENT";
    private static final String PARTICIPANTS_TAG = "PARTICIPANTS_FRAGMENT";

    /**
     * Parallel to pages: pages.get(i) is the view of posts.get(i), or null while it is not
     * instantiated. Every insert or remove must touch both lists at the same index, as onCreate,
     * loadReactions and removeReaction do.
     */
    private final List<ThumbnailItem> posts = new ArrayList<>();
    private final List<PostDetailView> pages = new ArrayList<>();
    private ViewPager pager;
    private View detailContainer;
    private TextView commentCountView;
    private AppDatabase database;
    /**
     * Created with the looper of the thread that constructs the activity. It only carries the
     * delayed playCurrent task, so removeCallbacksAndMessages(null) cancels exactly that task.
     */
    private final Handler handler = new Handler();
    /**
     * The selected page. onPageSelected moves it and removeReaction clamps it; playCurrent reads
     * it only when the delayed task runs.
     */
    private int currentIndex = 0;
    // The page whose player receivers are registered (onResumeDetail); at most one at a time.
    private PostDetailView resumedPage;
    /**
     * Makes back open MyPostActivity instead of returning to the previous screen.
     */
    private boolean fromOutside = false;
    /**
     * Applied only to the page at the starting index, when that page is instantiated.
     */
    private String transitionName;

    /**
     * Every page gets this listener. All its callbacks are empty, so page events never change this
     * activity's state.
     */
    private final DetailListener detailListener = new DetailListener() {
        @Override
        public void onDetailShown() {
        }

        @Override
        public void onDetailHidden() {
        }

        @Override
        public void onPlaybackReady() {
        }

        @Override
        public void onDetailDismissed() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_reactions);
        database = AppDatabase.getInstance(this);

        Intent intent = getIntent();
        // A feed item takes precedence over a notification item when both extras are present.
        ThumbnailItem first = (ThumbnailItem) intent.getSerializableExtra("mainFeedThumbnailDTO");
        if (first == null) {
            first = (ThumbnailItem) intent.getSerializableExtra("notificationThumbDTO");
        }
        Bundle listBundle = intent.getBundleExtra("bundleListMainFeeds");
        // A missing key or a value that is not a List leaves posts empty here. Elements that are
        // not ThumbnailItem are skipped.
        if (listBundle != null && listBundle.getSerializable("listMainFeeds") instanceof List) {
            for (Object o : (List<?>) listBundle.getSerializable("listMainFeeds")) {
                if (o instanceof ThumbnailItem) {
                    posts.add((ThumbnailItem) o);
                }
            }
        }
        // The single post is prepended only when the list lacks its exampleId. Because
        // indexOf(null) is -1, a post with a null id is always prepended.
        if (first != null && indexOf(first.getExampleId()) < 0) {
            posts.add(0, first);
        }
        // With nothing to show, the activity closes before the pager is set up.
        if (posts.isEmpty()) {
            finish();
            return;
        }
        // A link to a reaction opens on that reaction when it is in the list.
        int target = intent.getIntExtra("SCROLL_TO_REACTION_ID", 0);
        // Worked example with ids [10, 20, 30]: a target of 30 gives 2. A target of 0, or one not
        // in the list, falls back to the first post's index, so first id 20 gives 1. Math.max
        // turns the -1 of a prepended post with a null id into 0.
        currentIndex = Math.max(0, target != 0 && indexOf(target) >= 0 ? indexOf(target)
                : (first != null ? indexOf(first.getExampleId()) : 0));

        // Either extra means there is no app screen underneath to go back to.
        fromOutside = intent.getBooleanExtra("FROM_LINK", false)
                || intent.getBooleanExtra("FROM_OUTSIDE_NOTIFICATION", false);
        transitionName = intent.getStringExtra(getResources().getString(R.string.transitionname));
        // Grids of other users' posts disable delete, the user's own content grid enables it.
        PostDetailView.showDeleteOption = intent.getBooleanExtra("NAV_FROM_CONTENT_FRAGMENT_ENABLE_DELETE",
                !intent.getBooleanExtra("NAV_FROM_MY_POST_ACTIVITY_DISABLE_DELETE", false));

        detailContainer = findViewById(R.id.detail_container);
        commentCountView = (TextView) findViewById(R.id.tv_comment_count);
        // Opens the comments overlay for whichever post is selected when tapped.
        findViewById(R.id.btn_comments).setOnClickListener(v -> showComments());
        // The page's own share button stays hidden (PostDetailView.bindDetailViews); this one
        // downloads the shown post and shares it, asking for storage first.
        findViewById(R.id.btn_share).setOnClickListener(v -> {
            PostDetailView page = pageAt(currentIndex);
            if (page != null) {
                page.startShare();
            }
        });

        // Pads pages to the size of posts, so pageAt and pages.set(position) in instantiateItem
        // index valid slots before any view exists.
        for (int i = 0; i < posts.size(); i++) {
            pages.add(null);
        }
        pager = (ViewPager) findViewById(R.id.feed_pager);
        pager.setAdapter(new PostPagerAdapter());
        // The previous page is paused before currentIndex changes, because pageAt(currentIndex)
        // still refers to it at that point.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                PostDetailView previous = pageAt(currentIndex);
                if (previous != null) {
                    previous.pausePlayback();
                }
                currentIndex = position;
                showCommentCount();
                playCurrent();
            }
        });
        // Jumps without animation. That page starts playing from instantiateItem, which calls
        // playCurrent when position equals currentIndex.
        pager.setCurrentItem(currentIndex, false);
        showCommentCount();
        // Passes the starting post and the link target; loadReactions does nothing unless the post
        // is a thread root.
        loadReactions(first, target);
    }

    /**
     * A thread of more than one post (its thread count counts the thread too) gets a page for each
     * reaction after its own; a link to one of them opens on it.
     */
    private void loadReactions(ThumbnailItem thread, int target) {
        // A thread count under 2 means there are no reactions. The root is the post whose
        // exampleId equals its parentId.
        if (thread == null || thread.getThreadCount() == null || thread.getThreadCount() < 2
                || !thread.getExampleId().equals(thread.getParentId())) {
            return;
        }
        // The loading and error hooks are empty, so a failed request leaves the list as it was.
        new IxnoRixClient(FeedReactionsActivity.class.getName()) {
            @Override
            protected void showLoading() {
            }

            @Override
            protected void hideLoading() {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onDataLoaded(Object data) {
                // The root's index is looked up again at response time because removeReaction may
                // have shifted the list. If the root is gone, or the activity is finishing, the
                // response is ignored.
                int at = indexOf(thread.getExampleId());
                if (!(data instanceof ThumbnailResponse) || ((ThumbnailResponse) data).getThumbnailContainer() == null
                        || at < 0 || isFinishing()) {
                    return;
                }
                // Reactions go in response order directly after the root. For example, root at 0
                // with reactions 11 and 12 gives [root, 11, 12]. Ids already present are skipped
                // and do not advance at.
                for (ThumbnailItem reaction : ((ThumbnailResponse) data).getThumbnailContainer()) {
                    if (indexOf(reaction.getExampleId()) < 0) {
                        posts.add(++at, reaction);
                        // A null slot at the same index keeps pages aligned with posts.
                        pages.add(at, null);
                    }
                }
                // getItemPosition returns each existing page's new index in pages, so built pages
                // move rather than being rebuilt.
                pager.getAdapter().notifyDataSetChanged();
                // A linked reaction can only be found once it has arrived; until then onCreate
                // fell back to the root's index.
                if (target != 0 && indexOf(target) >= 0) {
                    pager.setCurrentItem(indexOf(target), false);
                }
            }
        }.loadUserThreadContent(0, String.valueOf(thread.getParentId()));
    }

    /**
     * Linear scan that compares int values, because == on two Integer objects compares identity.
     * Returns the first match, or -1 for a null id or no match.
     */
    private int indexOf(Integer exampleId) {
        if (exampleId == null) {
            return -1;
        }
        for (int i = 0; i < posts.size(); i++) {
            Integer id = posts.get(i).getExampleId();
            if (id != null && id.intValue() == exampleId.intValue()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null both for an out-of-range index and for a page that is not built or was
     * destroyed.
     */
    private PostDetailView pageAt(int index) {
        return (index >= 0 && index < pages.size()) ? pages.get(index) : null;
    }

    private ThumbnailItem currentPost() {
        return (currentIndex >= 0 && currentIndex < posts.size()) ? posts.get(currentIndex) : null;
    }

    /**
     * Each call cancels any pending task, so only the last call in a burst runs, 100 ms later. The
     * task reads currentIndex when it runs and moves the player receivers from resumedPage to the
     * new page. If the page is not built yet, nothing happens until instantiateItem calls this
     * again.
     */
    private void playCurrent() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            PostDetailView page = pageAt(currentIndex);
            if (page != null && !isFinishing()) {
                if (page != resumedPage) {
                    if (resumedPage != null) {
                        resumedPage.onPauseDetail();
                    }
                    page.onResumeDetail();
                    resumedPage = page;
                }
                page.playSource(true, null);
            }
        }, 100);
    }

    private void showCommentCount() {
        ThumbnailItem post = currentPost();
        String count = post != null ? post.getCommentCount() : null;
        // A null or empty count shows as "0".
        commentCountView.setText(TextUtils.isEmpty(count) ? "0" : count);
    }

    /**
     * Shows the comments of the current post over the page; the player pauses until clearDetail.
     */
    public void showComments() {
        ThumbnailItem post = currentPost();
        // No post, or the comments overlay is already shown: the call does nothing.
        if (post == null || getSupportFragmentManager().findFragmentByTag(COMMENTS_TAG) != null) {
            return;
        }
        PostDetailView page = pageAt(currentIndex);
        if (page != null) {
            page.finishMediaAction();
        }
        // The container is made visible before the fragment is added to it.
        detailContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.detail_container, CommentsFragment.newInstance(post.getExampleId(), post.getParentId()), COMMENTS_TAG)
                .commit();
    }

    /**
     * Shows the participants of the thread of the current post; hideParticipants closes them.
     */
    public void showParticipants() {
        ThumbnailItem post = currentPost();
        if (post == null || getSupportFragmentManager().findFragmentByTag(PARTICIPANTS_TAG) != null) {
            return;
        }
        PostDetailView page = pageAt(currentIndex);
        if (page != null) {
            page.finishMediaAction();
        }
        Bundle args = new Bundle();
        // Null ids are sent as 0.
        args.putInt("parentId", post.getParentId() != null ? post.getParentId() : 0);
        args.putInt("creatorProfileId", post.getProfileId() != null ? post.getProfileId() : 0);
        ParticipantsFragment fragment = new ParticipantsFragment();
        fragment.setArguments(args);
        detailContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.detail_container, fragment, PARTICIPANTS_TAG)
                .commit();
    }

    /**
     * Called by CommentsFragment after it removed itself: the page plays on.
     */
    public void clearDetail() {
        // The comments and participants fragments share the container, so it stays visible while
        // the participants fragment is still attached.
        if (getSupportFragmentManager().findFragmentByTag(PARTICIPANTS_TAG) == null) {
            detailContainer.setVisibility(View.GONE);
        }
        PostDetailView page = pageAt(currentIndex);
        if (page != null) {
            page.onCloseDetail();
        }
    }

    public void hideParticipants() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(PARTICIPANTS_TAG);
        if (fragment != null) {
            // commitNow removes the fragment immediately, so the tag lookup in clearDetail no
            // longer finds it and the container is hidden.
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        }
        clearDetail();
    }

    /**
     * Adds delta (+1 after a comment is posted, -1 after one is deleted) to the shown post's count.
     */
    public void addToCount(int delta) {
        ThumbnailItem post = currentPost();
        if (post == null) {
            return;
        }
        // Worked examples: "7" with -1 gives "6". A non-numeric count with +1 gives "1". "0" with
        // -1 is clamped to "0".
        int count = 0;
        try {
            count = Integer.parseInt(post.getCommentCount());
        } catch (NumberFormatException ex) {
            // A missing or non-numeric count starts from 0.
        }
        post.setCommentCount(String.valueOf(Math.max(0, count + delta)));
        showCommentCount();
    }

    /**
     * Drops the page of a deleted reaction (exampleId) of the thread parentId.
     */
    public void removeReaction(int exampleId, int parentId) {
        // Ignored when the id is not shown. A post whose parentId differs is also ignored; a null
        // parentId passes.
        int index = indexOf(exampleId);
        if (index < 0) {
            return;
        }
        ThumbnailItem post = posts.get(index);
        if (post.getParentId() != null && post.getParentId().intValue() != parentId) {
            return;
        }
        // The adapter drops the page's view and releases its player in destroyItem.
        posts.remove(index);
        // Removing from both lists keeps them aligned. The removed page then no longer appears in
        // pages, so getItemPosition reports POSITION_NONE for it.
        pages.remove(index);
        // Worked example with 3 posts: removing index 2 leaves size 2, so currentIndex becomes 1.
        // Removing index 0 keeps 0, which now points at the next post. Removing the last post
        // gives max(0, -1) = 0, and the activity finishes.
        currentIndex = Math.max(0, Math.min(index, posts.size() - 1));
        pager.getAdapter().notifyDataSetChanged();
        if (posts.isEmpty()) {
            finish();
            return;
        }
        pager.setCurrentItem(currentIndex, false);
        showCommentCount();
        playCurrent();
    }

    @Override
    public void onHashtagsUpdated(String hashtags) {
        ThumbnailItem post = currentPost();
        if (post != null) {
            post.setHashtags(hashtags);
        }
        onHashtagDialogClosed();
    }

    @Override
    public void onHashtagDialogClosed() {
        // Hands control back to the shown page with onCloseDetail, as clearDetail does.
        PostDetailView page = pageAt(currentIndex);
        if (page != null) {
            page.onCloseDetail();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result goes to the shown page, which asked for storage when sharing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PostDetailView page = pageAt(currentIndex);
        if (page != null) {
            page.onPermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause cleared resumedPage, so the task calls onResumeDetail on the current page again
        // before playing.
        playCurrent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pending task is cancelled first, so it cannot resume a page while the activity is
        // paused.
        handler.removeCallbacksAndMessages(null);
        if (resumedPage != null) {
            resumedPage.pausePlayback();
            resumedPage.onPauseDetail();
            resumedPage = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases every page that is still built; null slots are skipped.
        handler.removeCallbacksAndMessages(null);
        for (PostDetailView page : pages) {
            if (page != null) {
                releasePage(page);
            }
        }
        pages.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes overlays in order: comments first, then participants, then the outside case,
        // then the default.
        Fragment comments = getSupportFragmentManager().findFragmentByTag(COMMENTS_TAG);
        if (comments != null) {
            // A plain commit is enough here, because clearDetail only checks for the participants
            // tag.
            getSupportFragmentManager().beginTransaction().remove(comments).commit();
            clearDetail();
            return;
        }
        if (getSupportFragmentManager().findFragmentByTag(PARTICIPANTS_TAG) != null) {
            hideParticipants();
            return;
        }
        // Opened from a link or a notification outside the app: there is no screen below.
        if (fromOutside) {
            Intent home = new Intent(this, MyPostActivity.class);
            // REORDER_TO_FRONT brings an existing MyPostActivity forward instead of stacking a new
            // one.
            home.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(home);
            finish();
            return;
        }
        super.onBackPressed();
    }

    private void releasePage(PostDetailView page) {
        // Clearing resumedPage stops playCurrent from calling onPauseDetail on a released page.
        if (page == resumedPage) {
            resumedPage = null;
        }
        page.onStopPlayer();
        page.onDestroyView();
        page.onDetachView();
        page.setRecycled(true);
    }

    /**
     * One page per post: the detail layout bound by its own PostDetailView.
     */
    private class PostPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each inflated view carries its PostDetailView as a tag under the feed_pager id, and
            // the page is the adapter's key object.
            return view.getTag(R.id.feed_pager) == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Built pages report their current slot; a page that is no longer in pages gets
            // POSITION_NONE and is destroyed.
            int index = pages.indexOf(object);
            return index >= 0 ? index : POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ThumbnailItem post = posts.get(position);
            View view = LayoutInflater.from(FeedReactionsActivity.this).inflate(R.layout.pr_detail, container, false);
            container.addView(view);

            // The page receives its post, arguments, activity, database, context and resources
            // before onCreateDetail runs. It is then bound to the inflated view and started.
            PostDetailView page = new PostDetailView(detailListener);
            page.setThumbDTO(post);
            Bundle arguments = new Bundle();
            arguments.putString("exId", "" + post.getEid());
            page.attachCallback(detailListener);
            page.setSavedArguments(arguments);
            page.attachActivity(FeedReactionsActivity.this);
            page.attachDatabase(database);
            page.attachContext(FeedReactionsActivity.this);
            page.attachResources(getResources());
            page.onCreateDetail(null);
            page.attachToLayout(view, (RelativeLayout) view.findViewById(R.id.downloadVideoProgressParent));
            page.setRecycled(false);
            page.onStartDetail();
            // The shared-element name goes only on the page that is selected when it is built.
            if (position == currentIndex && !TextUtils.isEmpty(transitionName)) {
                ViewCompat.setTransitionName(view.findViewById(R.id.rlthumbnail_handler), transitionName);
            }
            view.setTag(R.id.feed_pager, page);
            // Fills the null slot that onCreate or loadReactions reserved.
            pages.set(position, page);
            if (position == currentIndex) {
                playCurrent();
            }
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The view is found by its tag rather than by position, because inserts and removals
            // shift positions.
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child.getTag(R.id.feed_pager) == object) {
                    container.removeView(child);
                    break;
                }
            }
            PostDetailView page = (PostDetailView) object;
            // The index is -1 when removeReaction already dropped the slot; the page is released
            // either way.
            int index = pages.indexOf(page);
            if (index >= 0) {
                pages.set(index, null);
            }
            releasePage(page);
        }
    }
}
