/*
 * Shows the start screen, where tapping the logo asks MainActivity to switch to ScanFragment.
 */
package com.dalrivia.snap_share_qr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class StartScanFragment extends Fragment {

    private static final String TAG = StartScanFragment.class.getSimpleName();
    private ImageView logoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.start_scan_fragment, container, false);
        // The activity is captured once, when the view is created, and is used later by the click
        // listener.
        MainActivity activity = (MainActivity) getActivity();
        logoView = view.findViewById(R.id.home_logo);
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onCreateView");
                activity.showFragment(ScanFragment.class);
            }
        });

        return view;
    }


}
