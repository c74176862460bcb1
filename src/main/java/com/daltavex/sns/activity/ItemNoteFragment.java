/*
 * Fragment page that returns a centered TextView showing the "param" string from its arguments.
 */
package com.daltavex.sns.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One page of CreateNoteContentFragment: shows the "param" argument it was given (its tab title).
 */
public class ItemNoteFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // An arguments bundle must have been set before the view is created; a bundle without
        // "param" gives null text.
        String param = getArguments().getString("param");
        TextView textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        textView.setText(param);
        return textView;
    }
}
