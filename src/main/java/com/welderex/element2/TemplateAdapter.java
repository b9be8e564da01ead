/*
 * Shows event templates as round images in a RecyclerView and reports taps to a listener. Lists
 * set through AdapterBuilder or setItems get two fixed entries inserted at positions 0 and 1,
 * ahead of the given templates. Each bound row loads its image through MediaUtils and checks the
 * row's tag on completion, so a recycled row ignores a late image. A tap records the selected
 * position and rebinds every row.
 */
package com.welderex.element2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.model.EventsDataDTO;
import com.welderex.utils.AppLog;
import com.welderex.utils.MediaUtils;
import com.live.hootout.R;

import java.util.ArrayList;
import java.util.List;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {

    private List<EventsDataDTO> items;
    private OnSelectedListener listener;
    /**
     * selectedPosition starts at the first entry; previousPosition keeps the position selected
     * before the latest tap.
     */
    private int selectedPosition = 0, previousPosition;

    public class TemplateViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView image;

        public TemplateViewHolder(View view) {
            super(view);

            image = (SimpleDraweeView) view.findViewById(R.id.img_event_template);
        }
    }

    /**
     * Private, so instances come from AdapterBuilder. The entries are copied into this adapter's
     * own list, so later changes to the builder's list do not reach it.
     */
    private TemplateAdapter(List<EventsDataDTO> tempItems, OnSelectedListener listener) {
        if (items == null) {
            items = new ArrayList<EventsDataDTO>();
        }

        this.listener = listener;
        items.clear();
        this.items.addAll(tempItems);
    }

    /**
     * Builds a new hierarchy on every bind: a circular crop with an 8 px white border, center-crop
     * scaling for the image, and a stretched camera icon as the placeholder.
     */
    private com.facebook.drawee.generic.GenericDraweeHierarchy buildHierarchy(Context context) {
        com.facebook.drawee.generic.RoundingParams roundingParams = new com.facebook.drawee.generic.RoundingParams();
        roundingParams.setRoundAsCircle(true);
        roundingParams.setBorderWidth(8.0F);
        roundingParams.setBorderColor(ContextCompat.getColor(context, R.color.white));

        Drawable placeholderDrawable = ContextCompat.getDrawable(context, R.drawable.camera_icon_image);
        final com.facebook.drawee.generic.GenericDraweeHierarchyBuilder builder = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(context.getResources());
        builder.setRoundingParams(roundingParams);
        builder.setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.CENTER_CROP);
        builder.setPlaceholderImage(placeholderDrawable, com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_XY);
        return builder.build();
    }

    /**
     * First fixed entry, tagged CAMERA_TEMPLATES_NO_TEMPLATE and pointing at the camera icon
     * image.
     */
    private static EventsDataDTO createCameraItem() {
        EventsDataDTO dto = new EventsDataDTO();
        dto.setPath("https://cdn.app.example/events-trending/camera_icon_image.png");
        dto.setEventTags("CAMERA_TEMPLATES_NO_TEMPLATE");
        return dto;
    }

    /**
     * Second fixed entry, tagged Handsfree.
     */
    private static EventsDataDTO createHandsfreeItem() {
        EventsDataDTO dto = new EventsDataDTO();
        dto.setPath("https://cdn.app.example/events-trending/template_video_rec.webp");
        dto.setEventTags("Handsfree");
        return dto;
    }

    public EventsDataDTO getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public void onBindViewHolder(final TemplateViewHolder holder, int position) {

        // The click handler captures this position, so a tap selects the row as it was bound.
        final int adapterPosition = holder.getAdapterPosition();
        final EventsDataDTO item = items.get(adapterPosition);
        final String url = item.getPath();
        holder.image.setHierarchy(buildHierarchy(holder.image.getContext()));
        // The tag is the bound item. The load callback compares it by identity, so a row rebound
        // to another item ignores the late result.
        holder.itemView.setTag(item);
        MediaUtils bitmapLoadListener = new MediaUtils() {
            @Override
            public void onImageLoaded(boolean success, Uri bitmapUri, int attempt) {
                if (bitmapUri != null && holder.itemView.getTag() == item) {
                    holder.image.setImageURI(bitmapUri, holder.image.getContext());
                }
            }
        };

        if (url != null) {
            bitmapLoadListener.loadImage(url, holder.image.getContext());
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // notifyDataSetChanged rebinds all rows after the selection changes.
                previousPosition = selectedPosition;
                selectedPosition = adapterPosition;

                notifyDataSetChanged();
                if (listener != null) {
                    listener.onSelected(item, selectedPosition);
                    AppLog.verbose("SELECTED_INDEX", "inside adapter : " + selectedPosition);
                }
            }
        });
    }

    /**
     * Replaces the contents and re-adds the two fixed entries at 0 and 1; a null list is ignored.
     * No notify call is made here.
     */
    public void setItems(List<EventsDataDTO> list) {
        if (list != null) {
            items.clear();

            items.addAll(list);
            items.add(0, createCameraItem());
            items.add(1, createHandsfreeItem());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_templates_list_item, parent, false);
        return new TemplateViewHolder(view);
    }

    /**
     * withListener keeps the first non-null listener it is given. Each withItems call replaces the
     * list, so the fixed entries are not duplicated.
     */
    static class AdapterBuilder {

        List<EventsDataDTO> items;
        OnSelectedListener listener;

        AdapterBuilder withListener(OnSelectedListener listener) {
            if (this.listener == null) {
                this.listener = listener;
            }

            return this;
        }

        AdapterBuilder withItems(List<EventsDataDTO> templates) {
            if (items == null) {
                items = new ArrayList<EventsDataDTO>();
            }

            items.clear();
            items.addAll(templates);
            items.add(0, TemplateAdapter.createCameraItem());
            items.add(1, TemplateAdapter.createHandsfreeItem());
            return this;
        }

        TemplateAdapter build() {
            return new TemplateAdapter(this.items, this.listener);
        }
    }

    public interface OnSelectedListener {
        void onSelected(EventsDataDTO item, int position);
    }
}
