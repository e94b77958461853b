/*
 * Shows a single image button that asks the hosting MainActivity to replace the current screen
 * with the content list, with the banner strip shown.
 */
package com.garvolix.creatures.pokecraft.mods.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.garvolix.creatures.pokecraft.mods.R;
import com.garvolix.creatures.pokecraft.mods.ui.activity.MainActivity;

import app.download.ui.ContentListFragment;

public class BackFragment extends Fragment {

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_back, container, false);
        ImageButton imgButton = myView.findViewById(R.id.back_button);
        imgButton.setOnClickListener(this::onBackClicked);
        return myView;
    }

    /**
     * The host is cast to MainActivity, so this only works inside that activity. After detaching,
     * getActivity is null and the call throws.
     */
    private void onBackClicked(View v) {
        ((MainActivity) getActivity()).showFragment(new ContentListFragment(),true);
    }
}
