/*
 * Fills a vertical list with ten fixed sample cards built in code, with no network or database
 * access. The card array is rebuilt on every view creation.
 */
package com.dallatra.bemydatezambia.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallatra.bemydatezambia.R;

import cards.DateCard;
import cards.DateCardAdapter;

public class HomeFragmentbkp extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The layout must contain a RecyclerView with id list, or the cast and the calls after it
        // fail.
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Each card pairs a label with an integer that is passed to DateCard as-is; labels repeat,
        // so duplicates are expected in this list.
        DateCard[] dates = {
                new DateCard("Indigo", 2131231407),
                new DateCard("Red", 2131231346),
                new DateCard("Blue", 2131231407),
                new DateCard("Green", 2131231346),
                new DateCard("Amber", 2131231407),
                new DateCard("Deep Orange", 2131231346),
                new DateCard("Blue", 2131231407),
                new DateCard("Green", 2131231346),
                new DateCard("Amber", 2131231407),
                new DateCard("Deep Orange", 2131231346),
        };

        // DefaultItemAnimator animates item changes, although this fixed array never changes after
        // it is set.
        recyclerView.setAdapter(new DateCardAdapter(dates));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        return root;
    }

}
