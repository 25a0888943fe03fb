// Stand-in for the Places SDK's AutocompleteSupportFragment (no place-search server is rebuilt
// here): a search field whose results are handed in through select and fail.
package com.google.android.libraries.places.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.List;

public class AutocompleteSupportFragment extends Fragment {

    private List<Place.Field> placeFields;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EditText search = new EditText(inflater.getContext());
        search.setBackgroundColor(Color.WHITE);
        search.setHint("Search");
        return search;
    }

    public void setPlaceFields(List<Place.Field> fields) {
        placeFields = fields;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    /** A search result the user picked. */
    public void select(Place place) {
        listener.onPlaceSelected(place);
    }

    /** A search that failed. */
    public void fail(Status status) {
        listener.onError(status);
    }
}
