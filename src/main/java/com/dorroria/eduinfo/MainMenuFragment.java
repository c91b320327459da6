/*
 * Connects each menu entry's click to the MainActivity it was given. An entry's position in
 * ENTRY_IDS is the index passed to menuBtnChecked, and a click from an id outside the array does
 * nothing.
 */
package com.dorroria.eduinfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The sliding menu's content: one entry per group (news, teaching, school, space), in the order
 * of MainActivity's menu index.
 */
public class MainMenuFragment extends Fragment implements View.OnClickListener {

    /**
     * Order matters: index i here is the value menuBtnChecked receives, so adding or moving an
     * entry changes which group opens.
     */
    private static final int[] ENTRY_IDS = {R.id.menu_news, R.id.menu_teaching, R.id.menu_school, R.id.menu_space};

    private MainActivity activity;

    public MainMenuFragment(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_menu, container, false);
        for (int id : ENTRY_IDS) {
            // Every id must exist in fragment_main_menu; otherwise findViewById returns null and
            // this line throws.
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < ENTRY_IDS.length; i++) {
            if (v.getId() == ENTRY_IDS[i]) {
                activity.menuBtnChecked(i);
            }
        }
    }
}
