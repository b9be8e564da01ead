/*
 * Shows a vertical list of posts still being published, with a progress bar, status text and
 * delete or retry actions on each row. The rows are built from records that PostManager keeps in
 * shared preferences. refresh queues a RefreshTask, whose onPostExecute rebuilds the list through
 * loadItems and syncItem and redraws it with updateList. Callers outside the fragment change
 * single rows by post id through updateProgress and removeItem. Row actions run as AsyncTasks that
 * hold weak references to the fragment; they edit the stored records or broadcast stop requests to
 * running services before the row is removed.
 */
package com.welderex.custom;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.model.VidProcessDTO;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.PostContent;
import com.welderex.utils.PostManager;
import com.welderex.utils.service.UploadImageService;
import com.welderex.utils.service.UploadService2;
import com.welderex.utils.service.VideoProcessorService;
import com.welderex.videotrimmer.utils.TaskRunner;
import com.live.hootout.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CurrentPostingProgress extends Fragment {

    private View rootView;
    private PostingAdapter postingAdapter;
    /**
     * Created in onCreateView. updateProgress and removeItem dereference it directly, so they must
     * only be called after the view exists.
     */
    private ArrayList<ThumbnailItem> postingItems = null;
    private Activity activity;
    /**
     * Obtained once and kept. DeleteTask sends its stop broadcasts through it.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager = null;
    private SharedPreferences preferences = null;
    /**
     * Self reference handed to the tasks that the inner adapter starts.
     */
    private CurrentPostingProgress fragment;
    /**
     * The latest refresh pass, kept so the next refresh can cancel it while it is still pending.
     */
    private RefreshTask refreshTask = null;
    /**
     * Delay in milliseconds before the invoker service is started after a list update.
     */
    private static final int CACHE_SYNC_OPERATION_DELAY = 3000;
    /**
     * Turns one stored post into its ThumbnailItem row and returns true when the list changed. A
     * null post returns false. A post is flagged cached once it has been handled, and a post
     * already flagged cached returns false without touching the list.
     */
    private boolean syncItem(PostContent item){
        boolean rebuild = false;
        if(item != null) {
            if(item.isCached()) {//avoid unnecessary list management for items already processed.
                return rebuild;
            }
            ThumbnailItem tItem = item.getPreview();
            // For video posts, the summary is stored as playerInfo. ThumbnailTask later reads that
            // value as the file path of the thumbnail image.
            if(item.getDescription().equals("video")) {
                tItem.setPlayerInfo(item.getSummary());
            }
            // The post id becomes the row key that findItem, updateProgress and removeItem match
            // against.
            tItem.setUserValue(item.getPostId());
            tItem.setConType("publishing");
            // downloaded marks a post that is both published and hidden. onBindViewHolder hands
            // such rows to DownloadTask, which deletes the stored records and removes the row.
            tItem.setDownloaded((item.isPublished() && item.isHidden()));
            // infoCard carries the post's uploading flag. When it is set, onBindViewHolder shows
            // the failure state with a retry action; RetryTask clears the flag on the stored post.
            tItem.setInfoCard(item.isUploading());
            // dpEId is the progress value the row shows. It starts as the page count until
            // updateProgress overwrites it.
            tItem.setDpEId(item.getPageCount());
            // A key not yet listed is inserted at index 0, so posts later in the stored order end
            // up above earlier ones. A key already listed has its old row removed.
            ThumbnailItem old = findItem(item.getPostId());
            if (old != null) {
                postingItems.remove(old);
            }
            else {
                postingItems.add(0, tItem);
            }
            rebuild = true;
            item.setCached(true);
        }
        return rebuild;
    }

    /**
     * Linear scan that returns the first row whose user value matches key by ==. It returns null
     * when nothing matches or the list has not been created.
     */
    private ThumbnailItem findItem(String key){
        if(postingItems != null) {
            for (ThumbnailItem item : postingItems) {
                if (key == item.getUserValue()) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Shows the RecyclerView only when rows exist and redraws every row. When any rows remain, it
     * also reschedules the delayed invoker-service start. It relies on rootView and postingAdapter
     * from onCreateView.
     */
    private void updateList(){
        if(postingItems.size() > 0) {
            ((RecyclerView) rootView.findViewById(R.id.current_posting_card_list)).setVisibility(View.VISIBLE);
        }
        else {
            ((RecyclerView) rootView.findViewById(R.id.current_posting_card_list)).setVisibility(View.GONE);
        }
        postingAdapter.notifyDataSetChanged();
        if(postingAdapter.getItemCount() >0){
            scheduleDelayedNotice();
        }
    }

    /**
     * Runs on the main thread from RefreshTask.onPostExecute. The list is cleared first, so it
     * holds only posts synced in this pass.
     */
    private boolean loadItems(){
        // The preferences handle is fetched on the first load and reused after that.
        if(preferences == null){
            preferences = AppUtils.getAppContext(getActivity()).getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE);
        }
        ArrayList<PostContent> cached_postings = PostManager.loadPosts(preferences);
        boolean changed = false;
        postingItems.clear();
        if(cached_postings != null && cached_postings.size()>0) {
            for(PostContent item : cached_postings){
                // changed ORs together the result for every post. RefreshTask ignores the return
                // value and redraws regardless.
                boolean mod = syncItem(item);
                changed = (changed || mod);
            }
        }
        return changed;
    }

    /**
     * Because pending INVVOKERSTART tasks are cancelled before a new one is queued, updates that
     * arrive within 3000 ms of each other keep pushing the start back. The service therefore
     * starts once the list has been quiet for that long.
     */
    private void scheduleDelayedNotice(){
            TaskRunner.cancelAll("INVVOKERSTART", true);//drop any pending invoker task before scheduling a new one
            TaskRunner.execute(new TaskRunner.BackgroundTask("INVVOKERSTART", CACHE_SYNC_OPERATION_DELAY, "INVVOKERSTART") {
                    @Override
                    public void execute() {
                        // Uses the activity captured in onCreateView.
                        WelderexHelper.startInvokerService(activity);
                    }
                }
            );
    }

    /**
     * Any pass that has not finished is cancelled, and the new pass goes on the serial executor,
     * so passes never overlap and a cancelled pass does not rebuild the list.
     */
    public void refresh() {
        if (refreshTask != null && !refreshTask.isCancelled()) {
            refreshTask.cancel(true);
        }
        refreshTask = new CurrentPostingProgress.RefreshTask(this);
        refreshTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Sets the progress of the first row whose key matches case-insensitively and redraws only
     * that row, passing the item as the payload. A key with no matching row does nothing. An empty
     * list triggers a full refresh instead, so the rows are loaded first.
     */
    public void updateProgress(int p, String key){
        if (!postingItems.isEmpty()) {
            int pos = 0;
            for (ThumbnailItem item : postingItems) {
                if (key.equalsIgnoreCase(item.getUserValue())) {
                    AppLog.verbose("UPLOADING_VIDEO", "CPP "+item.getUserValue());
                    item.setDpEId(p);
                    // Exceptions from the notification are dropped. The new progress is already
                    // stored on the item, so the next full bind still shows it.
                    try {
                        postingAdapter.notifyItemChanged(pos, item);
                        return;
                    } catch (Exception ex) {
                        return;
                    }
                }
                pos++;
            }
        }
        else{
            refresh();
            return;
        }
    }

    /**
     * Removes the first row whose key matches case-insensitively. pos counts the rows before it,
     * so the adapter is told the exact index that was removed. An unknown key leaves the list
     * unchanged, and an empty list triggers a full refresh.
     */
    public void removeItem(String key){
        if (!postingItems.isEmpty()) {
            int pos = 0;
            ThumbnailItem removable = null;
            for (ThumbnailItem item : postingItems) {
                if (key.equalsIgnoreCase(item.getUserValue())) {
                    removable = item;
                    break;
                }
                pos++;
            }
            if(removable != null) {
                postingItems.remove(removable);
                try {
                    postingAdapter.notifyItemRemoved(pos);
                } catch (Exception ex) {
                    return;
                }
            }
        }
        else{
            refresh();
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_currentposting, container, false);
        // A new list is created with each new view, so rows never carry over from an earlier view.
        postingItems = new ArrayList<>();
        postingAdapter = new PostingAdapter();
        fragment = this;
        activity = getActivity();
        if(broadcastManager == null){
            broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity);
        }

        RecyclerView recyclerThumbnail = (RecyclerView) rootView.findViewById(R.id.current_posting_card_list);
        LinearLayoutManager linearLayoutManager = new WrapperContentLinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerThumbnail.setLayoutManager(linearLayoutManager);
        recyclerThumbnail.addItemDecoration(new DividerDecoration(getActivity()));
        recyclerThumbnail.setAdapter(postingAdapter);

        // First load. onResume refreshes again, and that call cancels this pass if it has not
        // finished yet.
        refresh();
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }
    /**
     * Draws the divider drawable under every attached child, spanning the parent's width inside
     * its left and right padding.
     */
    public class DividerDecoration extends RecyclerView.ItemDecoration {
        private Drawable divider;
        public DividerDecoration(Context context) {
            try {
                // If loading fails, divider stays null and drawing falls into the catch in onDrawOver.
                divider = context.getResources().getDrawable(R.drawable.recycler_horizontal_divider);
            }
            catch(Exception ex){

            }
        }
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            try {
                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();
                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider starts just below the child's bottom margin. For example, a
                    // child bottom of 200, a margin of 8 and a divider height of 2 draw from 208
                    // to 210.
                    int top = child.getBottom() + params.bottomMargin;
                    int bottom = top + divider.getIntrinsicHeight();
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Decodes a row's image file off the main thread and shows it center-cropped in the holder.
     * When the fragment has been collected, it neither decodes nor touches the views.
     */
    private static class ThumbnailTask extends AsyncTask<Context, Void, Bitmap> {
        private WeakReference<CurrentPostingProgress> progressRef = null;
        private PostingAdapter.PostingViewHolder holder;
        private ThumbnailItem item;

        ThumbnailTask(CurrentPostingProgress progressRef, PostingAdapter.PostingViewHolder holder, ThumbnailItem item){
            this.progressRef = new WeakReference<CurrentPostingProgress>(progressRef);
            this.holder = holder;
            this.item = item;
        }

        @Override
        protected Bitmap doInBackground(Context... params) {
            CurrentPostingProgress progress = progressRef.get();
            if(progress == null) {
                return null;
            }
            // Requests 60 wide by 80 tall; calculateInSampleSize picks a power-of-two reduction
            // that stays at or above that size.
            Bitmap bitmap = progress.postingAdapter.decodeSampledBitmap(item.getPlayerInfo(), 60,80);
            return  bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            CurrentPostingProgress progress = progressRef.get();
            if(progress == null) {
                return;
            }
            super.onPostExecute(bitmap);
            if(bitmap != null) {
                holder.thumbnail.getHierarchy().setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.CENTER_CROP);
                holder.thumbnail.setImageBitmap(bitmap);
                holder.setBound(true);// to avoid re-running.
            } else {
                // A null bitmap marks the holder bound so the decode is not repeated.
                holder.setBound(true);
            }
        }
    }

    /**
     * Binds each entry of postingItems to a row, showing either upload progress or a failure
     * state. It starts thumbnail, delete, retry and removal tasks from the row.
     */
    private class PostingAdapter extends RecyclerView.Adapter<PostingAdapter.PostingViewHolder> {

        /**
         * Doubles the sample size while both halved dimensions, divided by it, still reach the
         * request. For example, a 480x640 image with a 60x80 request gives 320/1 and 240/1, which
         * passes (2); 160 and 120 pass (4); 80 and 60 pass (8); 40 fails. The result is 8, which
         * decodes to 60x80. An image already at or below the request keeps 1.
         */
        public  int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                while ((halfHeight / inSampleSize) >= reqHeight
                        && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
            return inSampleSize;
        }

        public  Bitmap decodeSampledBitmap(String url,
                                                  int reqWidth, int reqHeight) {

            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode only fills outWidth and outHeight without allocating pixels.
                // The second decode uses the computed sample size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(url, options);
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeFile(url, options);
            }
            catch(Exception ex){
                return null;
            }
        }

        @Override
        public void onViewDetachedFromWindow(PostingViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onBindViewHolder(final PostingViewHolder holder, final int position) {
            try {
                // Reads the row by holder.getAdapterPosition rather than position. If that value
                // is -1, get throws, and the catch below skips the whole bind.
                final ThumbnailItem item = postingItems.get(holder.getAdapterPosition());
                int size = postingItems.size();
                // index stores the list size at the previous bind. For example, a row last bound
                // with 3 rows and now bound with 4 decodes its thumbnail again.
                int lastListSize = item.getIndex();//size of list when last done.
                item.setIndex(size);
                int progress = item.getDpEId();//currently used for progress
                if((!holder.bound) || ((size != lastListSize))){//executed at first display and only when a change occurs wrt. size
                    new ThumbnailTask(fragment, holder, item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity.getApplicationContext());
                }
                holder.progressBar.setIndeterminate(false);
                holder.progressBar.setProgressTintList(new ColorStateList(new int[][]{new int[]{}},
                        new int[]{ContextCompat.getColor(activity.getApplicationContext(), R.color.welderex_red)}));
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.GONE);
                // Rows flagged downloaded are removed through DownloadTask instead of showing
                // progress.
                if (item.isDownloaded()) {
                    item.setDownloaded(false);// start the removal only once for this row
                    new DownloadTask(fragment, item, holder).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, activity.getApplicationContext());
                } else {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    boolean ret = item.getInfoCard();
                    // A non-negative progress with infoCard unset is the normal uploading state.
                    if (progress >= 0 && !ret) {
                        holder.progressBar.setIndeterminate(false);
                        holder.progressBar.getProgress();
                        holder.progressBar.setProgress(progress);
                        // With the max of 100 set in the holder, a progress of 90 or more shows
                        // the finishing text, and 89 still shows the uploading text.
                        if(progress >= ((float)holder.progressBar.getMax() * 0.9f)){
                            holder.messageText.setText(getResources().getString(R.string.finishing_up));
                        }
                        else{
                            holder.messageText.setText(getResources().getString(R.string.uploading));
                        }
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            holder.progressBar.setProgressTintList(new ColorStateList(new int[][]{new int[]{}},
                                    new int[]{ContextCompat.getColor(activity, R.color.welderex_red)}));
                        } else {
                            holder.progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.welderex_red),
                                    android.graphics.PorterDuff.Mode.MULTIPLY);//compatible with all lower versions
                        }
                        holder.deleteButton.setVisibility(View.VISIBLE);
                    } else if ((progress < 0 || ret)) {
                        holder.deleteButton.setVisibility(View.VISIBLE);
                        holder.messageText.setText(getResources().getString(R.string.unable_to_upload));
                        holder.retryButton.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new CurrentPostingProgress.RetryTask(fragment, item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity.getApplicationContext());
                                    }
                                }
                        );
                        // The bar is parked at 10 and tinted red as the failure look.
                        holder.progressBar.setProgress(10);
                        holder.progressBar.setProgressTintList(new ColorStateList(new int[][]{new int[]{}},
                                new int[]{getResources().getColor(R.color.red)}));
                    }
                }
                // The listener is set on every bind so that it captures this bind's item and
                // holder.
                holder.deleteButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new CurrentPostingProgress.DeleteTask(fragment, item, holder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity.getApplicationContext());
                            }
                        }
                );
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }


        @Override
        public int getItemCount() {
            // The row count is always the live size of postingItems.
            return postingItems.size();
        }

        @Override
        public PostingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.current_publishing_items, parent, false);
            return new PostingViewHolder(view);
        }

        /**
         * bound stays false until a thumbnail decode has been tried, and the next bind then skips
         * decoding unless the list size changed.
         */
        public class PostingViewHolder extends RecyclerView.ViewHolder {
            ProgressBar progressBar;
            TextView retryButton;
            TextView deleteButton;
            TextView messageText;
            boolean bound = false;
            SimpleDraweeView thumbnail;

            /**
             * Each holder starts unbound, with the bar out of 100 at a value of 2 until its first
             * bind.
             */
            public PostingViewHolder(View v) {

                super(v);
                bound = false;
                progressBar = (ProgressBar) v.findViewById(R.id.pbar_upload);
                retryButton = (TextView) v.findViewById(R.id.error_retry);
                deleteButton = (TextView) v.findViewById(R.id.error_delete_current_publishing);
                TextView hidePreviewButton = (TextView) v.findViewById(R.id.publishing_menu);

                progressBar.setMax(100);
                progressBar.setProgress(2);

                thumbnail = (SimpleDraweeView) v.findViewById(R.id.dummy_img);
                messageText = (TextView) v.findViewById(R.id.tv_progress_message);
            }

            public void setBound(boolean key){
                this.bound = key;
            }
        }
    }

    /**
     * Stops or removes one post, then drops its row. Each record is deleted directly when its
     * service is idle; otherwise a stop broadcast carrying UNIQUEKEY goes to the running service.
     */
    private static class DeleteTask extends AsyncTask<Context, Void, Void> {
        private WeakReference<CurrentPostingProgress> progressRef = null;
        private ThumbnailItem item = null;
        private PostingAdapter.PostingViewHolder holder = null;

        DeleteTask(CurrentPostingProgress progressRef, ThumbnailItem item, PostingAdapter.PostingViewHolder holder){

            this.progressRef = new WeakReference<CurrentPostingProgress>(progressRef);
            this.item = item;
            this.holder = holder;
        }

        @Override
        protected Void doInBackground(Context... params) {
            CurrentPostingProgress progress = this.progressRef.get();
            if(progress == null){
                return null;
            }

            // The video processing record is removed here only while VideoProcessorService is not
            // running. Otherwise the running service is asked to stop that key.
            if(!WelderexHelper.isServiceRunning(VideoProcessorService.class.getName(), params[0])){
                SharedPreferences vidPrefs = AppUtils.getAppContext(params[0]).getSharedPreferences(PostManager.vidManagerKey, Context.MODE_PRIVATE);
                PostManager.removeVidProcess(item.getUserValue(), vidPrefs);
            }
            else{
                Intent intnt = new Intent("VIDPROCSTOPCURRENTPOSTING");//stop post
                intnt.putExtra("UNIQUEKEY", item.getUserValue());
                progress.broadcastManager.sendBroadcast(intnt);
            }
            SharedPreferences preferences = AppUtils.getAppContext(params[0]).getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE);
            PostContent post = PostManager.findPost(preferences, item.getUserValue());
            // When no stored post has this key, only the row removal in onPostExecute takes place.
            if(post!=null){
                // Video posts are checked against UploadService2, and all other posts against
                // UploadImageService.
                if("video".equals(post.getDescription())){
                    if(WelderexHelper.isServiceRunning(UploadService2.class.getName(), params[0])){
                        Intent intent = new Intent("VIDSTOPCURRENTPOSTING");//stop post
                        intent.setAction("VIDSTOPCURRENTPOSTING");
                        intent.putExtra("UNIQUEKEY", item.getUserValue());
                        progress.broadcastManager.sendBroadcast(intent);//broadcast via local manager
                    }
                    else {
                        PostManager.removePost(item.getUserValue(), preferences, false);
                    }
                }
                else{
                    if(WelderexHelper.isServiceRunning(UploadImageService.class.getName(), params[0])){
                        Intent intnt = new Intent("IMGSTOPCURRENTPOSTING");//stop post
                        intnt.putExtra("UNIQUEKEY", item.getUserValue());
                        progress.broadcastManager.sendBroadcast(intnt);
                    }
                    else {
                        PostManager.removePost(item.getUserValue(), preferences, false);
                    }
                }
            }
            // The row is taken out by its post id in onPostExecute, where the list is redrawn.
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            CurrentPostingProgress progress = this.progressRef.get();
            if(progress == null){
                return;
            }
            super.onPostExecute(avoid);
            // Runs on the main thread, where the list and the adapter are changed.
            progress.removeItem(item.getUserValue());
            progress.updateList();
        }
    }

    /**
     * Handles a row whose post is published and hidden. Unlike DeleteTask, it deletes both stored
     * records directly without checking running services. It then removes the row and shows a
     * toast.
     */
    private static class DownloadTask extends AsyncTask<Context, Void, Context> {
        private WeakReference<CurrentPostingProgress> progressRef = null;
        private ThumbnailItem item = null;
        private PostingAdapter.PostingViewHolder holder = null;

        DownloadTask(CurrentPostingProgress progressRef, ThumbnailItem item, PostingAdapter.PostingViewHolder holder){
            this.progressRef = new WeakReference<CurrentPostingProgress>(progressRef);
            this.item = item;
            this.holder = holder;
        }

        @Override
        protected Context doInBackground(Context... params) {
            CurrentPostingProgress progress = this.progressRef.get();
            if(progress == null){
                return null;
            }

            SharedPreferences vidPrefs = AppUtils.getAppContext(params[0]).getSharedPreferences(PostManager.vidManagerKey, Context.MODE_PRIVATE);
            PostManager.removeVidProcess(item.getUserValue(), vidPrefs);
            SharedPreferences preferences = AppUtils.getAppContext(params[0]).getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE);
            PostManager.removePost(item.getUserValue(), preferences, false);
            // The row is taken out by its post id in onPostExecute.
            // The context is handed to onPostExecute for the string lookup.
            return params[0];
        }

        @Override
        protected void onPostExecute(Context context) {
            CurrentPostingProgress progress = this.progressRef.get();
            if(progress == null){
                return;
            }

            progress.removeItem(item.getUserValue());
            progress.updateList();
            // The toast text is looked up through the context returned by doInBackground.
            AppUtils.showShortToast(context.getResources().getString(R.string.download_complete), holder.thumbnail.getContext());
            super.onPostExecute(context);
        }
    }

    /**
     * Clears the post's uploading flag and restarts video processing when possible. It does not
     * touch the list; the row changes on the next refresh.
     */
    private static class RetryTask extends AsyncTask<Context, Void, Void> {
        private ThumbnailItem item = null;

        RetryTask(CurrentPostingProgress progressRef, ThumbnailItem item){
            new WeakReference<CurrentPostingProgress>(progressRef);
            this.item = item;
        }

        @Override
        protected Void doInBackground(Context... context) {
            SharedPreferences preferences = AppUtils.getAppContext(context[0]).getApplicationContext().getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE);
            PostContent post =PostManager.findPost(preferences, item.getUserValue());
            if(post != null) {
                post.setUploading(false);
                PostManager.savePost(post, preferences);
            }
            SharedPreferences vidPrefs = AppUtils.getAppContext(context[0]).getSharedPreferences(PostManager.vidManagerKey, Context.MODE_PRIVATE);
            // Without a stored post, no video record is looked up and nothing is restarted.
            VidProcessDTO vidProcess = post != null ? PostManager.findVidProcess(vidPrefs, post.getPostId()) : null;
            if(vidProcess != null) {
                // A video record that exists is reset and restarted only while
                // VideoProcessorService is idle.
                if (!WelderexHelper.isServiceRunning(VideoProcessorService.class.getName(), context[0])) {
                    vidProcess.setCorrupted(false);
                    PostManager.saveVidProcess(vidProcess, vidPrefs);
                    WelderexHelper.startVideoProcessor(vidProcess, context[0]);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);
        }
    }

    /**
     * Loads items and then redraws, both on the main thread. Both phases stop if the
     * fragment is gone or the task was cancelled.
     */
    private static class RefreshTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<CurrentPostingProgress> fragmentRef = null;

        RefreshTask(CurrentPostingProgress fragment) {
            fragmentRef = new WeakReference<CurrentPostingProgress>(fragment);
        }

        @Override
        protected Void doInBackground(Void... item) {
            CurrentPostingProgress fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            if (isCancelled()) {
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            CurrentPostingProgress fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (isCancelled()) {
                return;
            }
            // A null adapter means onCreateView has not run, so there is nothing to fill yet.
            if (fragment.postingAdapter != null) {
                fragment.loadItems();
                fragment.updateList();
            }
        }
    }
}
