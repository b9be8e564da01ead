package com.welderex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import java.util.ArrayList;
import java.util.List;

// -----------------------------------------------
// A LanguageSelectActivity which extends the
// class MyFeedsReplyActivity.
// Displays a headerTextView , displaying the message
// applicable for the selected chosen language.
// Displays a list consisting of all the languages
// applicable to the user. The user is free to choose any
// of the displayed languages.
// Database interaction is absent.
// -----------------------------------------------
public class LanguageSelectActivity extends MyFeedsReplyActivity
{
    private MyFeedsReplyActivity activity; // Reference to self activity.
    private TextView headerText;
    private TextView proceedButton;
    private String languageCode; // Captures the (chosen/current) language code.
    private Context context;
    private RecyclerView languageRecyclerView;
    private LinearLayoutManager layoutManager;
    private LanguageAdapter adapter;
    private List<String> languages = null;
    private String installPage = "MyPostActivity";
    private String installPageId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_select);
        // ------------------------------------------
        // Setup the application context.
        // Get current app language code at the start of the activity.
        // ------------------------------------------
         context = this;
         languageCode = WelderexHelper.getSelectedLanguage(context);
         // The launching intent must carry an extras bundle. getString gives null for a missing
         // key, and openLoginScreen forwards each value only when it is not null.
         installPage = getIntent().getExtras().getString("INSTALLPAGE", null);
         installPageId = getIntent().getExtras().getString("INSTALLPAGEID", null);
         activity = this;
        // Fill the languages List with the displayable languages.
        languages = new ArrayList<>(); // List of strings to store the languages.
        // Row order is part of the contract. Indices 0 to 8 map to the codes en, hi, mr, gu, bn,
        // kn, ta, te, ml in LanguageAdapter, and index 9 is the coming-soon banner.
        languages.add(0, getResources().getString(R.string.language_english)); // index - 0.
        languages.add(1, getResources().getString(R.string.language_hindi)); // index - 1.
        languages.add(2, getResources().getString(R.string.language_marathi)); // index - 2.
        languages.add(3, getResources().getString(R.string.language_gujarati)); // index - 3.
        languages.add(4, getResources().getString(R.string.language_bengali)); // index - 4.
        languages.add(5, getResources().getString(R.string.language_kannada)); // index - 5.
        languages.add(6, getResources().getString(R.string.language_tamil)); // index - 6.
        languages.add(7, getResources().getString(R.string.language_telugu)); // index - 7.
        languages.add(8, getResources().getString(R.string.language_malayalam)); // index - 8.
        // Rows 9 to 13 cannot be selected. The click handler changes the selection only for 0 to
        // 8, and bind styles row 9 as a full-width banner.
        languages.add(9, getResources().getString(R.string.coming_soon)); // index - 9.
        languages.add(10, getResources().getString(R.string.language_odia)); // index - 10.
        languages.add(11, getResources().getString(R.string.language_punjabi)); // index - 11.
        languages.add(12, getResources().getString(R.string.language_sanskrit)); // index - 12.
        languages.add(13, getResources().getString(R.string.language_urdu)); // index - 13.

        // Initializing the layoutManager and recyclerView
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        // The adapter constructor reads the saved language again and picks the checked row from
        // it, so the list order above must stay in step with its code-to-index table.
        adapter = new LanguageAdapter(languages);
        languageRecyclerView = (RecyclerView) findViewById(R.id.language_recyclerview);
        languageRecyclerView.setLayoutManager(layoutManager); // Set the layout manager recycler view.
        languageRecyclerView.setAdapter(adapter); //Set the adapter for the recycler view.
        headerText = (TextView) findViewById(R.id.header_text);
        proceedButton = (TextView) findViewById(R.id.btn_proceed);
        proceedButton.setOnClickListener(this);
        // Refresh texts
        this.refreshTexts();
        // Adjust bottom margins of the layout.
        this.adjustListMargins();
        // Apply the languge settings.
        this.applyLocaleSettings();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Read again on resume so the labels follow a locale change made while the activity was in
        // the background.
        this.refreshTexts(); // Update texts
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId()) {
            case R.id.btn_proceed:
                // Proceed to the login screen.
                this.openLoginScreen();
                break;
        }
    }

    private void applyLocaleSettings()
    {
        // -------------------------------------
        // Apply language settings.
        // -------------------------------------
        WelderexHelper.applyLocale(null, this.getApplicationContext(), true);
    }

    private void refreshTexts()
    {
        // -----------------------------------
        // Refresh strings to selected language.
        // -----------------------------------
        headerText.setText(this.getResources().getString(R.string.select_language));
        // Proceed button text
        String proceedText = this.getResources().getString(R.string.proceed);
        // The button shows the proceed label, a space, then the icon_send_nfs string.
        proceedText += " " + this.getResources().getString(R.string.icon_send_nfs);
        proceedButton.setText(proceedText);

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // super finishes this screen. finishAffinity also finishes the activities below it with
        // the same affinity, so back does not return to them.
        finishAffinity();
    }

    private void openLoginScreen()
    {
        Intent intent = new Intent(this, LoginNew.class);
        // If a LoginNew instance is already in the task, the activities above it are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(installPage != null) intent.putExtra("INSTALLPAGE", installPage);
        if(installPageId != null) intent.putExtra("INSTALLPAGEID", installPageId);
        startActivity(intent);
        // Finishing here keeps back on the login screen from returning to the language picker.
        finish();
    }

    // -------------------------------------
    // RecyclerView.Adapter implementation
    // -------------------------------------
    private class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>
    {
        /**
         * This is the same list the activity built; the adapter keeps the reference and does not
         * copy it.
         */
        private List<String> items;
        private int selectedIndex = 0;

        //Constructor of the class
        public LanguageAdapter(List<String> items) {
            this.items = items;
            // Get the app language.
            languageCode = WelderexHelper.getSelectedLanguage(context);
            // 1. English
            if(languageCode.equals("en"))
            {
                selectedIndex = 0;
            }
            // 2. Hindi
            else if(languageCode.equals("hi"))
            {
                selectedIndex = 1;
            }
            // 3. Marathi
            else if(languageCode.equals("mr"))
            {
                selectedIndex = 2;
            }
            // 4. Gujarati
            else if(languageCode.equals("gu"))
            {
                selectedIndex = 3;
            }
            // 5. Bengali
            else if(languageCode.equals("bn"))
            {
                selectedIndex = 4;
            }
            // 6. Kannada
            else if(languageCode.equals("kn"))
            {
                selectedIndex = 5;
            }
            // 7. Tamil
            else if(languageCode.equals("ta"))
            {
                selectedIndex = 6;
            }
            // 8. Telugu
            else if(languageCode.equals("te"))
            {
                selectedIndex = 7;
            }
            // 9. Malayalam
            else if(languageCode.equals("ml"))
            {
                selectedIndex = 8;
            }
        }

        @Override
        public void onBindViewHolder(LanguageViewHolder holder,int position) {
            // The position is captured once as final so the click listener below can use it.
            final int itemPosition = holder.getAdapterPosition();
            final String item = items.get(itemPosition); //Obtain the particular item
            holder.languageText.setText(item); // Sets the languageTextView as the particular item.
            // Show the selected item
            if(selectedIndex == itemPosition)
            {
                holder.languageText.setTextColor(ContextCompat.getColor(activity, R.color.black));
                holder.selectedIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.languageText.setTextColor(ContextCompat.getColor(activity, R.color.lighter_gray));
                holder.selectedIcon.setVisibility(View.GONE);
            }
            //Check if the item position is 9, indicating "coming soon".
            if(itemPosition == 9)
            {
                //Change the layout of the TextView for the item at position 9.
                holder.languageText.setText(activity.getResources().getString(R.string.coming_soon));
                holder.languageText.setTextSize(18);
                holder.languageText.setBackgroundColor(ContextCompat.getColor(activity, R.color.cream));
                holder.languageText.setTextColor(ContextCompat.getColor(activity, R.color.white));
                RelativeLayout.LayoutParams itemLayoutParams = (RelativeLayout.LayoutParams)
                        holder.languageText.getLayoutParams();
                int blackMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, LanguageSelectActivity.this.getResources().getDisplayMetrics());
                itemLayoutParams.setMargins(0, blackMarginTop, 0, itemLayoutParams.bottomMargin);
                itemLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                holder.languageText.setLayoutParams(itemLayoutParams);
            }
            else
            {
                // Apply the layout parameters
                RelativeLayout.LayoutParams itemLayoutParams = (RelativeLayout.LayoutParams)
                        holder.languageText.getLayoutParams();
                // 10dp on each side and on top; at density 3.0 marginOn is 30px.
                int marginOn = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, LanguageSelectActivity.this.getResources().getDisplayMetrics());
                itemLayoutParams.setMargins(marginOn, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, LanguageSelectActivity.this.getResources().getDisplayMetrics()), marginOn, itemLayoutParams.bottomMargin);
                itemLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                holder.languageText.setLayoutParams(itemLayoutParams);
                holder.languageText.setGravity(Gravity.LEFT);
                holder.languageText.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
            }
            ////// ****** On Click ****** /////////
            // If item clicked, it will be set as selected.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // 1. Mark the clicked item as selected.
                    // Set the selected item; 0-indexed.
                    // Other languages will be greyed out.
                    if(itemPosition == 0 || itemPosition == 1 || itemPosition == 2
                            || itemPosition == 3 || itemPosition == 4 || itemPosition == 5
                            || itemPosition == 6 || itemPosition == 7 || itemPosition == 8)
                    {
                        selectedIndex = itemPosition; // Update the selected index.
                        // Update the items in recycler view.
                        LanguageAdapter.this.notifyDataSetChanged();
                    }

                    // 2. Dynamically shift content from the default app language
                    // to the languageCode raised at the click event.
                    // 1. English
                    if(holder.languageText.getText().toString().equals(LanguageSelectActivity.this.getResources().getString(R.string.language_english)))
                    {
                        LanguageSelectActivity.this.languageCode = "en";
                    }
                    // 2. Hindi
                    else if(holder.languageText.getText().toString().equals(LanguageSelectActivity.this.getResources().getString(R.string.language_hindi)))
                    {
                        LanguageSelectActivity.this.languageCode = "hi";
                    }
                    // 3. Marathi
                    else if(holder.languageText.getText().toString().equals(LanguageSelectActivity.this.getResources().getString(R.string.language_marathi)))
                    {
                        LanguageSelectActivity.this.languageCode = "mr";
                    }
                    // 4. Gujarati
                    else if(holder.languageText.getText().toString().equals(LanguageSelectActivity.this.getResources().getString(R.string.language_gujarati)))
                    {
                        LanguageSelectActivity.this.languageCode = "gu";
                    }
                    // 5. Bengali
                    else if(holder.languageText.getText().toString().equals(LanguageSelectActivity.this.getResources().getString(R.string.language_bengali)))
                    {
                        LanguageSelectActivity.this.languageCode = "bn";
                    }
                    // 6. Kannada
                    else if(holder.languageText.getText().toString().equals(LanguageSelectActivity.this.getResources().getString(R.string.language_kannada)))
                    {
                        LanguageSelectActivity.this.languageCode = "kn";
                    }
                    // 7. Tamil
                    else if(holder.languageText.getText().toString().equals(LanguageSelectActivity.this.getResources().getString(R.string.language_tamil)))
                    {
                        LanguageSelectActivity.this.languageCode = "ta";
                    }
                    // 8. Telugu
                    else if(holder.languageText.getText().toString().equals(LanguageSelectActivity.this.getResources().getString(R.string.language_telugu)))
                    {
                        LanguageSelectActivity.this.languageCode = "te";
                    }
                    // 9. Malayalam
                    else if(holder.languageText.getText().toString().equals(LanguageSelectActivity.this.getResources().getString(R.string.language_malayalam)))
                    {
                        LanguageSelectActivity.this.languageCode = "ml";
                    }
                    // Save the chosen language and apply it.
                    WelderexHelper.saveSelectedLanguage(activity, languageCode);
                    WelderexHelper.setAppLocale(activity, languageCode);
                    // Refresh the content
                    LanguageSelectActivity.this.refreshTexts();
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return items.size(); // Returns the total number of items in the list.
        }

        @Override
        public LanguageViewHolder onCreateViewHolder(ViewGroup viewGroup,int i)
        {
            //Inflate the layout, initialize the View Holder
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.language_listview_item, viewGroup, false);
            LanguageViewHolder languageViewHolder = new LanguageViewHolder(view);
            return languageViewHolder;
        }

        // ----------------------------------------------------------
        // ViewHolder helps to retrieve and cache the views
        // from the view avoiding repeated calls to findViewById().
        // ----------------------------------------------------------
        public class LanguageViewHolder extends RecyclerView.ViewHolder
        {
            public TextView languageText = null;
            public TextView selectedIcon = null;

            public LanguageViewHolder(View view) {
                super(view);
                languageText = (TextView) view.findViewById(R.id.language_textview);
                selectedIcon = (TextView) view.findViewById(R.id.icon_selected);
            }
        }
    }

    private void adjustListMargins() {
        WelderexHelper.getNavigationBarSize(activity);

        // The navigation bar height is used directly as a bottom margin in pixels for both the button and
        // the list, and only when positive. Zero or a negative height leaves the layout margins as
        // inflated.
        if(AppUtils.navigationBarHeightPx > 0) {
            // Adjust the bottom margin of the proceedButton
            RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) proceedButton.getLayoutParams();
            buttonLayoutParams.setMargins(0, 0, 0, AppUtils.navigationBarHeightPx);
            proceedButton.setLayoutParams(buttonLayoutParams);
            // Adjust the bottom margin of the language list
            RelativeLayout.LayoutParams languageRecyclerViewLayoutParams = (RelativeLayout.LayoutParams) languageRecyclerView.getLayoutParams();
            languageRecyclerViewLayoutParams.setMargins(0, 0, 0, AppUtils.navigationBarHeightPx);
            languageRecyclerView.setLayoutParams(languageRecyclerViewLayoutParams);
        }
    }
}
