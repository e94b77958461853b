/*
 * Shows the privacy layout and wires its accept button. Nothing is stored on acceptance: the
 * button only moves the activity to ContentListFragment.
 */
package app.download.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garvolix.creatures.pokecraft.mods.R;
import com.garvolix.creatures.pokecraft.mods.ui.activity.MainActivity;

/**
 * The privacy notice. Accepting it opens the content list with a banner.
 */
public class PrivacyConsentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy, container, false);
        // getActivity() is read when the button is pressed, not when the view is made, so it is
        // the activity the fragment is attached to at that moment.
        view.findViewById(R.id.accept_button).setOnClickListener(
                v -> ((MainActivity) getActivity()).showFragment(new ContentListFragment(), true));
        return view;
    }
}
