/*
 * Lets the user pick a place. When the view is created, the fragment lists nearby places from the
 * Places current-place API, but only if fine location permission is granted. As the user types, it
 * replaces that list with autocomplete predictions limited to addresses in country "IN". Both
 * paths turn results into PdfDraft items and hand them to PlacesAdapter.updateItems, which redraws
 * the RecyclerView. Row taps and the back button are forwarded to the parent fragment through
 * PlaceSelectionListener. Call order matters: onAttach stores the context, onCreate builds the
 * Places client from it, and onCreateView creates the views and adapter before the first fetch.
 */
package com.welderex.webviews;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.welderex.utils.AppLog;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddLocationFragment extends Fragment implements View.OnClickListener {

    private final static String APP_TAG = "ADD_LOCATION_FRAGMENT";
    private RecyclerView recyclerView;
    private PlacesAdapter adapter;
    private LinearLayoutManager layoutManager;
    private TextView backButton;
    private TextView refreshButton;
    private SearchView searchView;
    private PlacesClient placesClient;
    private Context context;
    /**
     * Holds the latest text seen by onQueryTextChange. It decides whether a new search runs, and
     * it lets late prediction responses for older text be dropped.
     */
    private String lastQuery = "";
    /**
     * Receives focus after the search is cleared, so the search field does not keep it.
     */
    private LinearLayout focusRemover;

    /**
     * Taken from the parent fragment in onAttach; it stays null when the fragment has no parent
     * fragment.
     */
    private PlaceSelectionListener listener;

    public AddLocationFragment() {
        // Required empty public constructor
    }

    /**
     * A null or empty query does nothing. Each call builds a new request with a fresh session
     * token and handles the result asynchronously.
     */
    private void searchPlaces(final String queryString) {
        if (!TextUtils.isEmpty(queryString)) {
            List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);
            AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
            FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder().setCountry("IN").setTypeFilter(TypeFilter.ADDRESS).setSessionToken(token).setQuery(queryString).build();
            final Task<FindAutocompletePredictionsResponse> predictions = placesClient.findAutocompletePredictions(request);
            predictions.addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>() {
                @Override
                public void onSuccess(FindAutocompletePredictionsResponse findAutocompletePredictionsResponse) {
                    // Responses can arrive after the user has typed more. For example, a response
                    // for "Mumb" is ignored once lastQuery is "Mumba", so older results never
                    // overwrite newer ones.
                    if (!queryString.equals(lastQuery)) {
                        return;
                    }
                    List<PdfDraft> pdfPlaces = new ArrayList<>();
                    for (com.google.android.libraries.places.api.model.AutocompletePrediction p : findAutocompletePredictionsResponse.getAutocompletePredictions()) {
                        // This style is passed to getPrimaryText and getSecondaryText to mark
                        // matched spans, but it draws nothing. The toString calls below keep only
                        // the plain text.
                        CharacterStyle characterStyle = new CharacterStyle() {
                            @Override
                            public void updateDrawState(TextPaint tp) {

                            }

                            @Override
                            public CharacterStyle getUnderlying() {
                                return super.getUnderlying();
                            }
                        };

                        PdfDraft place = new PdfDraft();
                        place.setPlaceId(p.getPlaceId());
                        place.setName(p.getPrimaryText(characterStyle).toString());
                        place.setAddress(p.getSecondaryText(characterStyle).toString());
                        pdfPlaces.add(place);
                    }

                    // An empty prediction list leaves the previous rows in place, because setItems
                    // ignores empty input.
                    adapter.updateItems(pdfPlaces);
                }
            });
            predictions.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    AppLog.debugWithThrowable(APP_TAG, "Failed to retreive searched places", e);
                }
            });

        }
    }

    /**
     * Needs the context stored in onAttach, which is why it is called from onCreate. The API key
     * comes from a string resource.
     */
    private void initPlacesClient() {
        Places.initialize(context, getResources().getString(R.string.google_api_key));
        placesClient = Places.createClient(context);
    }

    public static AddLocationFragment newInstance() {
        AddLocationFragment fragment = new AddLocationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without the permission it only re-enables the refresh button and leaves the list unchanged.
     * Both the success and failure callbacks stop the spinner, so the button is always restored
     * once the task ends.
     */
    private void fetchCurrentPlaces() {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            List<Place.Field> placeFields = Arrays.asList(Place.Field.ADDRESS, Place.Field.LAT_LNG,
                    Place.Field.NAME, Place.Field.ID);
            FindCurrentPlaceRequest request1 = FindCurrentPlaceRequest.builder(placeFields).build();
            final Task<FindCurrentPlaceResponse> currentPlaceTask = placesClient.findCurrentPlace(request1);
            currentPlaceTask.addOnSuccessListener(new OnSuccessListener<FindCurrentPlaceResponse>() {
                @Override
                public void onSuccess(FindCurrentPlaceResponse findCurrentPlaceResponse) {
                    stopRefreshAnimation();
                    List<PdfDraft> pdfPlaces = new ArrayList<>();
                    // Each place likelihood becomes one row, in the order the response gives them.
                    for (com.google.android.libraries.places.api.model.PlaceLikelihood p : findCurrentPlaceResponse.getPlaceLikelihoods()) {
                        PdfDraft place = new PdfDraft();
                        place.setName(p.getPlace().getName());
                        place.setAddress(p.getPlace().getAddress());
                        place.setPlaceId(p.getPlace().getId());
                        pdfPlaces.add(place);
                    }
                    adapter.updateItems(pdfPlaces);
                }
            });
            currentPlaceTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    stopRefreshAnimation();
                    AppLog.debugWithThrowable(APP_TAG, "Failed to fetch neary by places", e);
                }
            });
        } else {
            stopRefreshAnimation();
        }
    }

    private void setupSearchView() {
        searchView.setQueryHint(getResources().getString(R.string.search_location));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true consumes the submit; searching happens only as the text changes.
                return true;
            }


            @Override
            public boolean onQueryTextChange(String newText) {
                // A search runs only when the text is longer than 3 characters and longer than the
                // previous text. For example, "Pun" to "Pune" searches, but backspacing from "Pune
                // " to "Pune" does not.
                if (newText.length() > 3) {
                    if (newText.length() > lastQuery.length()) {
                        searchPlaces(newText);
                    }
                }
                // Updated on every change, even when no search runs, so any pending response for
                // older text gets discarded.
                lastQuery = newText;
                return true;
            }
        });

        // Replaces the click behaviour of the SearchView's built-in close button.
        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the spinner and reloads nearby places in place of the search results.
                refreshButton.callOnClick();
                // Clearing the text fires onQueryTextChange with "", which resets lastQuery and
                // voids any pending predictions.
                searchView.setQuery("", false);
                searchView.clearFocus();
                WelderexHelper.hideKeyboardAndClearFocus(getActivity());
                focusRemover.requestFocus();
            }
        });

    }

    /**
     * Keeps its own list, filled by copying the lists handed to it.
     */
    private class PlacesAdapter extends RecyclerView.Adapter<PlacesAdapter.PlaceViewHolder> {

        private List<PdfDraft> places;

        public PlacesAdapter(List<PdfDraft> places) {
            setItems(places);
        }

        /**
         * Creates the backing list on first use. It copies the incoming items only when there is
         * at least one, so null or empty input keeps the current contents.
         */
        private void setItems(List<PdfDraft> places) {
            if (this.places == null) {
                this.places = new ArrayList<>();
            }
            if (places != null && places.size() > 0) {
                this.places.clear();
                this.places.addAll(places);
            }
        }

        @Override
        public void onBindViewHolder(PlaceViewHolder holder, int position) {
            final int adapterPosition = holder.getAdapterPosition();
            // The holder's adapter position selects the item, and the click below hands that same
            // PdfDraft to the listener.
            final PdfDraft place = places.get(adapterPosition);
            holder.nameView.setText(place.getName());
            holder.addressView.setText(place.getAddress());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPlaceSelected(place);
                }
            });
        }

        public void updateItems(List<PdfDraft> pdfPlaces) {
            setItems(pdfPlaces);
            // Rebinds every row, since the list may be replaced entirely.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return places.size();
        }

        @Override
        public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.places_list_item, parent, false);
            PlaceViewHolder holder = new PlaceViewHolder(v);
            return holder;
        }

        public class PlaceViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public TextView addressView;

            public PlaceViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.text_name);
                addressView = (TextView) itemView.findViewById(R.id.text_address);
            }
        }
    }


    /**
     * Spins the refresh button around its own centre with no end. The button is also disabled and
     * dimmed to 0.3 alpha, so a second fetch cannot start while one is running.
     */
    private void startRefreshAnimation() {

        Animation anim = new android.view.animation.RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1l);

        refreshButton.setEnabled(false);
        refreshButton.setAlpha(0.3f);
        refreshButton.startAnimation(anim);
    }

    /**
     * Reverses every change made by startRefreshAnimation.
     */
    private void stopRefreshAnimation() {
        refreshButton.clearAnimation();
        refreshButton.setEnabled(true);
        refreshButton.setAlpha(1f);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // The listener comes only from a parent fragment, which must implement
        // PlaceSelectionListener or the cast throws.
        if (getParentFragment() != null) {
            listener = (PlaceSelectionListener) getParentFragment();
        }

        this.context = context;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_back:
                listener.onBackPressed();
                break;

            // The spinner starts before the fetch; the fetch's callbacks, or the missing
            // permission, stop it.
            case R.id.btn_refresh:
                startRefreshAnimation();
                fetchCurrentPlaces();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity();
        // Depends on the context set in onAttach, which runs before onCreate.
        initPlacesClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_add_location, container, false);

        focusRemover = (LinearLayout) v.findViewById(R.id.focus_remover);

        LinearLayout topBar = (LinearLayout) v.findViewById(R.id.top_bar);
        backButton = (TextView) v.findViewById(R.id.btn_back);
        refreshButton = (TextView) v.findViewById(R.id.btn_refresh);
        searchView = (SearchView) v.findViewById(R.id.searchview_places);
        recyclerView = (RecyclerView) v.findViewById(R.id.places_recycler_view);

        backButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        setupSearchView();

        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        // The adapter must exist before fetchCurrentPlaces, whose callbacks write into it.
        adapter = new PlacesAdapter(new ArrayList<PdfDraft>());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The first load does not start the spinner; stopRefreshAnimation then only restores a
        // state the button already has.
        fetchCurrentPlaces();

        return v;
    }


    /**
     * Implemented by the parent fragment to receive the chosen place and back-button presses.
     */
    public interface PlaceSelectionListener {
        void onPlaceSelected(PdfDraft place);
        void onBackPressed();
    }

}
