/*
 * Runs the subscription on a button press. SubscriptionBilling.subscribe() answers at once. On
 * true, the activity's initialized flag is set before the content list is shown; on false, the
 * status text says the subscription was not completed and the screen stays.
 */
package app.download.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import billing.SubscriptionBilling;

import com.garvolix.creatures.pokecraft.mods.R;
import com.garvolix.creatures.pokecraft.mods.ui.activity.MainActivity;

/**
 * The premium offer. Subscribing asks the store's billing; once paid, premium unlocks
 * (MainActivity.initialized) and the list opens.
 */
public class SubscriptionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);
        MainActivity activity = (MainActivity) getActivity();
        TextView status = view.findViewById(R.id.subscription_status);
        view.findViewById(R.id.subscribe_button).setOnClickListener(v -> {
            // A press after a failure simply asks billing again. The status text is only written
            // on failure.
            if (SubscriptionBilling.subscribe()) {
                activity.initialized = true;
                activity.showFragment(new ContentListFragment(), true);
            } else {
                status.setText(R.string.subscription_not_completed);
            }
        });
        return view;
    }
}
