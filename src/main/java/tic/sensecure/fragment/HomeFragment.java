package tic.sensecure.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.a.i;
import android.support.v4.a.n;
import android.support.v4.a.s;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import tic.sensecure.R;
import tic.sensecure.activity.FaqActivity;
import tic.sensecure.activity.HistoryListActivity;

public class HomeFragment extends i implements View.OnClickListener {

    private ImageView contentButton;
    private ImageView mapButton;
    private ImageView faqButton;
    private ImageView historyButton;


    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        return view;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        this.mapButton = (ImageView) view.findViewById(R.id.frag_main_1);
        this.mapButton.setOnClickListener(this);

        this.historyButton = (ImageView) view.findViewById(R.id.frag_main_2);
        this.historyButton.setOnClickListener(this);

        this.faqButton = (ImageView) view.findViewById(R.id.frag_main_3);
        this.faqButton.setOnClickListener(this);

        this.contentButton = (ImageView) view.findViewById(R.id.frag_main_4);
        this.contentButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        n fragmentManager = m();
        s fragmentTransaction;

        if (view == this.mapButton) {
            fragmentTransaction = fragmentManager.a();
            fragmentTransaction.a(android.R.anim.fade_in, android.R.anim.fade_out);
            fragmentTransaction.a(R.id.flContent , new MyLockFragment()).a((String) null).b();

        } else if (view == this.historyButton) {
            Intent intent = new Intent(j(), HistoryListActivity.class);
            a(intent);
        } else if (view == this.faqButton) {
            Intent intent = new Intent(j(), FaqActivity.class).putExtra(FaqActivity.EXTRA_URL, "http://www.lockvendor.example/faq.html");
            a(intent);
        } else if (view == this.contentButton) {
            fragmentTransaction = fragmentManager.a();
            fragmentTransaction.a(android.R.anim.fade_in, android.R.anim.fade_out);
            fragmentTransaction.a(R.id.flContent ,new MapFragment() ).a((String) null).b();
        }
    }
}
