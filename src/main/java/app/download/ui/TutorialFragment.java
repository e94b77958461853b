/*
 * Shows a setup tutorial for the content held by the hosting MainActivity, then sends the user on
 * to the video-call screen or the download screen. onCreateView reads two things from the
 * activity: its initialized flag and its content. The flag decides whether the button appears at
 * once or only after two delayed interstitial calls. The content's format decides the step texts,
 * the image and where the button leads. onDestroyView cancels any delayed work still pending. Any
 * exception while building the view either restarts MainActivity or shows a toast asking for a
 * restart.
 */
package app.download.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garvolix.creatures.pokecraft.mods.R;
import com.garvolix.creatures.pokecraft.mods.datamodel.MyContentFormat;
import com.garvolix.creatures.pokecraft.mods.ui.activity.MainActivity;

public class TutorialFragment extends Fragment {

    private MainActivity mainActivity;
    private Handler handler, handler2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial, container, false);

        try {
            final Button button = view.findViewById(R.id.button);
            final ProgressBar progressBar = view.findViewById(R.id.progressBar);

            // Every later step reads the activity's initialized flag and content through this
            // reference, including the click listener and the delayed runnables.
            mainActivity = (MainActivity) getActivity();
            if(mainActivity.initialized){
                button.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }else{
                // The button is only revealed after the interstitials have had a chance to show
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.showNextInterstitial();
                        button.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }, 2500);

                handler2 = new Handler();
                // This 1500 ms post runs before the 2500 ms one, so the sequence is an
                // interstitial at 1.5 s, then another interstitial together with the button at 2.5
                // s. Both handlers use the looper of the thread creating the view.
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.showNextInterstitial();
                    }
                }, 1500);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A VIDEOCALL format opens VideoCallFragment with false passed to
                    // showFragment. Every other format opens DownloadFragment with true.
                    if(mainActivity.content.getFormat().equals(MyContentFormat.VIDEOCALL)){
                        mainActivity.showFragment(new VideoCallFragment(), false);
                    }else{
                        mainActivity.showFragment(new DownloadFragment(), true);
                    }
                }
            });

            TextView tutorial_title = view.findViewById(R.id.tutorialTitle);
            TextView first_text_view = view.findViewById(R.id.firstText);
            TextView second_text_view = view.findViewById(R.id.secondText);

            TextView third_text_view = view.findViewById(R.id.thirdText);

            ImageView graphics_view = view.findViewById(R.id.graphicsImage);

            // If the content is missing, MainActivity is started again and this one finishes. The
            // view is returned without any tutorial text.
            if(mainActivity == null || mainActivity.content == null){
                startActivity(new Intent(mainActivity, MainActivity.class));
                mainActivity.finish();
                return view;
            }
            tutorial_title.setText(mainActivity.content.getTitle());

            // SKIN content gets the skin-specific first and second steps and image, and its third
            // text is hidden. All other formats get the generic two steps and image, and the third
            // text is left as the layout defines it.
            switch (mainActivity.content.getFormat()){
                case SKIN:
                    first_text_view.setText(mainActivity.getString(R.string.skinFirstStep));
                    third_text_view.setVisibility(View.GONE);
                    second_text_view.setText(mainActivity.getString(R.string.skinSecondStep));
                    graphics_view.setImageResource(R.drawable.skin_tutorial);
                    break;
                default:
                    first_text_view.setText(mainActivity.getString(R.string.firstStep));
                    second_text_view.setText(mainActivity.getString(R.string.secondStep));
                    graphics_view.setImageResource(R.drawable.tutorial);
                    break;
            }
        }catch (Exception e){
            // Any exception in the block, such as a failed cast or a missing view, ends up here.
            // The inflated view is still returned below.
            Log.e("TUTO_F", "Error in Tutorial Fragment");
            if(mainActivity != null){
                startActivity(new Intent(mainActivity, MainActivity.class));
                mainActivity.finish();
            }else{
                Toast.makeText(getContext(), "RESTART APP PLEASE", Toast.LENGTH_LONG).show();
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The interstitials and the button are for this screen only: drop those still pending
        if (handler != null) {
            // removeCallbacksAndMessages(null) drops every pending runnable on that handler, so no
            // interstitial or button change runs against a destroyed view. The two handlers are
            // created together, so checking one of them covers both.
            handler.removeCallbacksAndMessages(null);
            handler2.removeCallbacksAndMessages(null);
        }
    }
}
