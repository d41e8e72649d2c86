/*
 * Shows the contact screen. A back icon pops the back stack, and orientation is unlocked on view
 * creation, undoing the portrait or landscape lock that SplashFragment applies.
 */
package com.zenbelix.jojo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenbelix.jojo.R;
import com.zenbelix.jojo.helpers.Utilities;

public class ContactUsFragment extends Fragment {

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // +++++++++++++++++++++++++++++++++ Overrides Methods ++++++++++++++++++++++++++
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null root means no layout parameters come from the container. The fragment manager
        // adds the returned view to it.
        return inflater.inflate(R.layout.fragment_contact_us, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utilities.unFrizzOrientation(getActivity());
        view.findViewById(R.id.iv_contact_us__back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reverts the most recent back-stack transaction, returning to whatever screen was
                // shown before it.
                getFragmentManager().popBackStack();
            }
        });
    }

}
