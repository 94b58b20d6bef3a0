/*
 * Shows the home screen as four image buttons and routes each tap: two swap the main content area
 * for another fragment and two start activities. The fragment itself is the click listener for all
 * four; onViewCreated looks up the buttons and registers it, and onClick tells them apart by
 * comparing the clicked view with the stored references.
 */
package tic.sensecure.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import tic.sensecure.R;
import tic.sensecure.activity.FaqActivity;
import tic.sensecure.activity.HistoryListActivity;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private ImageView mapButton;
    private ImageView myLocksButton;
    private ImageView faqButton;
    private ImageView historyButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The ids frag_main_1 to frag_main_4 are bound to the my locks, history, FAQ and map
        // fields in that order, and onClick relies on these stored references.
        this.myLocksButton = (ImageView) view.findViewById(R.id.frag_main_1);
        this.myLocksButton.setOnClickListener(this);

        this.historyButton = (ImageView) view.findViewById(R.id.frag_main_2);
        this.historyButton.setOnClickListener(this);

        this.faqButton = (ImageView) view.findViewById(R.id.frag_main_3);
        this.faqButton.setOnClickListener(this);

        this.mapButton = (ImageView) view.findViewById(R.id.frag_main_4);
        this.mapButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction;

        // Views are compared by identity, so a click from any view other than these four does
        // nothing.
        if (view == this.myLocksButton) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            // Replaces whatever sits in flContent, with fade animations, and adds the step to the
            // back stack so Back returns to this screen.
            fragmentTransaction.replace(R.id.flContent , new MyLockFragment()).addToBackStack(null).commit();

        } else if (view == this.historyButton) {
            Intent intent = new Intent(getContext(), HistoryListActivity.class);
            startActivity(intent);
        } else if (view == this.faqButton) {
            // The FAQ activity receives the page address through its EXTRA_URL extra.
            Intent intent = new Intent(getContext(), FaqActivity.class).putExtra(FaqActivity.EXTRA_URL, "http://www.lockvendor.example/faq.html");
            startActivity(intent);
        } else if (view == this.mapButton) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            fragmentTransaction.replace(R.id.flContent ,new MapFragment() ).addToBackStack(null).commit();
        }
    }
}
