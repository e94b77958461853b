/*
 * Builds the content list from the activity's parsed configuration. Each row shows an item's title
 * and its picture; the stored picture value is decrypted with the image key and loaded by Picasso.
 * A tap stores the tapped item in the activity's content field and then shows TutorialFragment, so
 * the next screen finds the chosen item on the activity.
 */
package app.download.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garvolix.creatures.pokecraft.mods.R;
import com.garvolix.creatures.pokecraft.mods.datamodel.MyContent;
import com.garvolix.creatures.pokecraft.mods.ui.activity.MainActivity;
import com.squareup.picasso.Picasso;

import crypto.AesDecryptor;

import java.util.Collections;
import java.util.List;

/**
 * Lists the configuration's content items with their titles and pictures. Tapping one makes it the
 * activity's content and opens its tutorial with a banner.
 */
public class ContentListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content_list, container, false);
        MainActivity activity = (MainActivity) getActivity();
        // Back may be pressed before the configuration has loaded: the list is empty then.
        List<MyContent> items = activity.config == null ? Collections.emptyList() : activity.config.getMyContentList();
        // One decryptor per view build, shared by every row; its key comes from a string resource.
        AesDecryptor decrypt = new AesDecryptor(activity.getString(R.string.image_key));

        ListView list = view.findViewById(R.id.content_list);
        list.setAdapter(new ArrayAdapter<MyContent>(activity, R.layout.item_content, items) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // The ListView recycles rows, so a row is inflated only when none is handed back.
                // Title and picture are both set on every call, so a reused row shows the new
                // item's values, not the old ones.
                if (row == null)
                    row = inflater.inflate(R.layout.item_content, parent, false);
                MyContent item = getItem(position);
                ((TextView) row.findViewById(R.id.item_title)).setText(item.getTitle());
                Picasso.get().load(decrypt.decrypt(item.getPicture())).into((ImageView) row.findViewById(R.id.item_picture));
                return row;
            }
        });
        list.setOnItemClickListener((parent, row, position, id) -> {
            // items is the same list the adapter shows, so position picks the item the tapped row
            // displays. content is set before the fragment change, so the new screen finds it
            // already chosen.
            activity.content = items.get(position);
            activity.showFragment(new TutorialFragment(), true);
        });
        return view;
    }
}
