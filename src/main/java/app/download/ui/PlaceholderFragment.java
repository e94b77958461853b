/*
 * Only inflates the loading layout; it keeps no state and has no listeners.
 */
package app.download.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garvolix.creatures.pokecraft.mods.R;

/**
 * The loading screen, shown while MainActivity fetches the configuration.
 */
public class PlaceholderFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_placeholder, container, false);
    }
}
