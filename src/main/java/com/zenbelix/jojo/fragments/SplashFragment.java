package com.zenbelix.jojo.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenbelix.jojo.R;
import com.zenbelix.jojo.helpers.Utilities;

public class SplashFragment extends Fragment {

    private final Handler handler = new Handler();
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Runs 2000 ms (2 s) after the splash starts. Clears PLAY_FREQUENTLY from the
            // "JOJO" preferences file on every launch.
            Utilities.removeData(getActivity(), Utilities.PLAY_FREQUENTLY);
            // loadFragment also pushes this onto the back stack, so the splash entry stays
            // below HomeFragment.
            Utilities.loadFragment(getActivity(), R.id.fl_main__container, new HomeFragment(), new Bundle(), null);
        }
    };

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // +++++++++++++++++++++++++++++++++ Overrides Methods ++++++++++++++++++++++++++
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_splash, null);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pins the screen to its current orientation while the splash shows; the About and Contact
        // screens release it with unFrizzOrientation.
        Utilities.frizzOrientation(getActivity());

    }

    @Override
    public void onStart() {
        super.onStart();

        // =========================== Load home fragment ================================

        // Posted again on each start and removed on stop, so it never runs once the splash has
        // left the screen or its state is saved.
        handler.postDelayed(runnable, 2000);

    }

    @Override
    public void onStop() {
        handler.removeCallbacks(runnable);
        super.onStop();
    }

}
