/*
 * Feeds a list view with rows of contact names and numbers, each with an invite button that opens
 * the SMS composer addressed to that number. items is the list the caller passed in and is what
 * the view shows. allItems is a copy taken at construction; filter rebuilds items from that copy
 * and then notifies the view.
 */
package com.welderex;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.welderex.element2.NamedValue;
import com.live.hootout.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactListAdapter extends BaseAdapter {
    RowHolder viewHolder;
    Button inviteButton;
    Context context;
    public List<NamedValue> items;
    private ArrayList<NamedValue> allItems;

    /**
     * items is kept by reference, so filter clears and refills the caller's own list; allItems is
     * the snapshot it filters from.
     */
    public ContactListAdapter(List<NamedValue> items, Context context) {
        this.items = items;
        this.context = context;
        allItems = new ArrayList<>();
        allItems.addAll(items);
    }

    /**
     * Matches substrings of the name without regard to case, using the default locale: "an" keeps
     * "Dana" and "ANNA". An empty string restores every contact; a null filter throws on
     * toLowerCase.
     */
    public void filter(String filter) {
        filter = filter.toLowerCase(Locale.getDefault());
        items.clear();
        if (filter.length() == 0) {
            items.addAll(allItems);
        } else {
            for (NamedValue namedValue : allItems) {
                if (namedValue.getName().toLowerCase(Locale.getDefault()).contains(filter)) {
                    items.add(namedValue);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift after filtering.
        return position;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_item, null);
        }

        // A fresh holder is built on each call and its views are looked up every time; the holder
        // is not stored on the row.
        viewHolder = new RowHolder();

        viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
        viewHolder.numberView = (TextView) convertView.findViewById(R.id.no);

        final NamedValue item = items.get(position);

        viewHolder.nameView.setText(item.getName());
        viewHolder.numberView.setText(item.getValue());

        inviteButton = (Button) convertView.findViewById(R.id.btn_invite);
        // The listener is replaced on every bind, so a recycled row invites the contact it
        // currently shows. The intent carries the number as "address" and an empty "sms_body".
        inviteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("vnd.android-dir/mms-sms");
                intent.putExtra("address", item.getValue());
                intent.putExtra("sms_body", "");
                context.startActivity(intent);
            }
        });

        // The tag is the contact bound to this row.
        convertView.setTag(item);

        return convertView;
    }

    static class RowHolder {
        TextView nameView;
        TextView numberView;
    }
}
