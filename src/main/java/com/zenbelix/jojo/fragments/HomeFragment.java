/*
 * Home screen that picks one track, shows its title and hands playback to MediaPlayerService. On a
 * fresh start, initTask reads the admin id and the play-frequency setting from the Firebase
 * "admins" node when they aren't cached, getTrack uses the stored DATE and PLAY_FREQUENTLY to
 * either reuse the stored track or fetch the next one from "tracks/<uid>", and readyTrack shows
 * it. State is shared with the service through Utilities storeData/retrieveData keys such as URL,
 * PLAY_STATUS, SEEK_BAR_TOUCHED and SEEK_BAR_PROGRESS. The service answers with broadcasts that
 * broadcastReceiver turns into button, seek bar and time changes. The receiver is registered in
 * onViewCreated and unregistered in onDestroyView.
 */
package com.zenbelix.jojo.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zenbelix.jojo.R;
import com.zenbelix.jojo.helpers.Utilities;
import com.zenbelix.jojo.services.MediaPlayerService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Loading runs through callbacks: initTask, getPlayFrequently, getTrack, getLocalTrack,
 * getCloudTrack and then readyTrack. Each branch that stops early shows a Snackbar, dismisses
 * progressDialog and calls unFrizzOrientation, so the spinner and orientation state are released
 * whichever branch ends the chain.
 */
public class HomeFragment extends Fragment {

    /**
     * Track currently shown, copied from the stored TRACK_* keys or from the saved instance state.
     * sTrackDownloadUrl being null is what makes playTrack report that no track is available.
     */
    private String sTrackId, sTrackName, sTrackDownloadUrl;
    /**
     * Admin id that names the child under "tracks" read by getCloudTrack. It stays null when no
     * UID is cached and the admins read yields none.
     */
    private String uid = null;
    /**
     * Used both to write DATE and to cut dates to whole days by formatting then parsing, so
     * comparisons in getTrack ignore the time of day.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private ProgressDialog progressDialog;
    private TextView tvHome__Title, tvHome__CurrentDuration, tvHome__TotalDuration;
    private ImageView ivHome__Play;
    private SeekBar sbHome__Progress;
    /**
     * Anchor view for every Snackbar; it is set to the play button in onViewCreated.
     */
    private View vSnackBar;
    private ProgressBar pbHome__Loading;
    /**
     * Built anew in each onViewCreated with the six media player actions that broadcastReceiver
     * handles.
     */
    private IntentFilter intentFilter;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A move transition lasting 3000 ms is applied to shared elements when this fragment
            // enters. It is guarded because the transition API exists only from Lollipop on.
            Transition enterTransition = TransitionInflater.from(getContext()).inflateTransition(android.R.transition.move).setDuration(3000);
            setSharedElementEnterTransition(enterTransition);
        }

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onViewCreated when the fragment is recreated, which then
        // skips the Firebase and preference lookups.
        outState.putString("PLAY_TRACK_ID", sTrackId);
        outState.putString("PLAY_TRACK_NAME", sTrackName);
        outState.putString("PLAY_TRACK_DOWNLOAD_URL", sTrackDownloadUrl);

        // Seek bar and time labels are saved only when PLAY_STATUS is PAUSED. In the other states
        // the restore path rebuilds the UI from PLAY_STATUS alone or waits for service broadcasts.
        if (Utilities.retrieveData(getActivity(), Utilities.PLAY_STATUS) != null) {
            if (Utilities.retrieveData(getActivity(), Utilities.PLAY_STATUS).equals(Utilities.PAUSED)) {
                outState.putInt("TOTAL_PROGRESS", sbHome__Progress.getMax());
                outState.putInt("PAUSE_PROGRESS", sbHome__Progress.getProgress());
                outState.putString("PAUSE_CURRENT_POSITION", tvHome__CurrentDuration.getText().toString());
                outState.putString("PAUSE_DURATION", tvHome__TotalDuration.getText().toString());
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Orientation is released first, then taken again with frizzOrientation further down while
        // the track is loading.
        Utilities.unFrizzOrientation(getActivity());

        intentFilter = new IntentFilter();
        intentFilter.addAction(Utilities.MEDIA_PLAYER__VISIBLE_PLAY);
        intentFilter.addAction(Utilities.MEDIA_PLAYER__STOPPED);
        intentFilter.addAction(Utilities.MEDIA_PLAYER__COMPLETED);
        intentFilter.addAction(Utilities.MEDIA_PLAYER__VISIBLE_PAUSE);
        intentFilter.addAction(Utilities.MEDIA_PLAYER__SET_MAX_SEEK_BAR);
        intentFilter.addAction(Utilities.MEDIA_PLAYER__SET_SEEK_BAR_CURRENT_POSITION);
        // From here the fragment receives service updates. onDestroyView unregisters the same
        // receiver, so each created view registers exactly once.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // The dialog can't be cancelled, so it stays up until one of the loading branches
        // dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        pbHome__Loading = view.findViewById(R.id.pb_home__loading);
        ivHome__Play = view.findViewById(R.id.iv_home__play);
        tvHome__Title = view.findViewById(R.id.tv_home__title);
        sbHome__Progress = view.findViewById(R.id.sb_home__progress);
        tvHome__CurrentDuration = view.findViewById(R.id.tv_home__current_duration);
        tvHome__TotalDuration = view.findViewById(R.id.tv_home__total_duration);
        // The play button doubles as the Snackbar anchor.
        vSnackBar = ivHome__Play;

        view.findViewById(R.id.tv_home__contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.replaceFragment(getActivity(),
                        R.id.fl_main__container, new ContactUsFragment(), new Bundle(), null);
            }
        });

        view.findViewById(R.id.tv_home__about_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.replaceFragment(getActivity(),
                        R.id.fl_main__container, new AboutUsFragment(), new Bundle(), null);
            }
        });

        ivHome__Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playTrack();
            }
        });

        sbHome__Progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user count; setProgress calls made from service broadcasts
                // arrive with fromUser false and so don't overwrite SEEK_BAR_PROGRESS. While
                // dragging, the play button is swapped for the spinner.
                if (fromUser) {
                    Utilities.frizzOrientation(getActivity());
                    ivHome__Play.setVisibility(View.GONE);
                    pbHome__Loading.setVisibility(View.VISIBLE);

                    Utilities.storeData(getActivity(), Utilities.SEEK_BAR_PROGRESS, String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The flag is stored before startService so the value is in place when the service
                // gets the new start command; onStopTrackingTouch repeats the same pair with
                // FALSE.
                Utilities.storeData(getActivity(), Utilities.SEEK_BAR_TOUCHED, Utilities.TRUE);
                getActivity().startService(new Intent(getActivity(), MediaPlayerService.class));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Utilities.unFrizzOrientation(getActivity());
                // The bar stays disabled after release until the next
                // SET_SEEK_BAR_CURRENT_POSITION broadcast turns it back on.
                sbHome__Progress.setEnabled(false);

                Utilities.storeData(getActivity(), Utilities.SEEK_BAR_TOUCHED, Utilities.FALSE);
                getActivity().startService(new Intent(getActivity(), MediaPlayerService.class));
            }
        });

        // Loading state is shown before choosing between restoring and loading, and both branches
        // are responsible for clearing it.
        Utilities.frizzOrientation(getActivity());
        progressDialog.show();

        ivHome__Play.setVisibility(View.GONE);
        pbHome__Loading.setVisibility(View.VISIBLE);

        sbHome__Progress.setEnabled(false);

        // A recreated fragment takes the track from the bundle instead of reading preferences or
        // Firebase again.
        if (savedInstanceState != null) {
            sTrackId = savedInstanceState.getString("PLAY_TRACK_ID", "");
            sTrackName = savedInstanceState.getString("PLAY_TRACK_NAME", "");
            // Unlike the id and name this has no default, so a missing URL stays null and
            // playTrack will say no tracks are available.
            sTrackDownloadUrl = savedInstanceState.getString("PLAY_TRACK_DOWNLOAD_URL");

            tvHome__Title.setText(sTrackName);

            pbHome__Loading.setVisibility(View.GONE);
            ivHome__Play.setVisibility(View.VISIBLE);

            if (Utilities.retrieveData(getActivity(), Utilities.PLAY_STATUS) != null) {
                // With PLAY_STATUS START the spinner is kept; a VISIBLE_PAUSE, VISIBLE_PLAY or
                // STOPPED broadcast from the service replaces it with the button.
                if (Utilities.retrieveData(getActivity(), Utilities.PLAY_STATUS).equals(Utilities.START)) {
                    ivHome__Play.setVisibility(View.GONE);
                    pbHome__Loading.setVisibility(View.VISIBLE);
                } else if (Utilities.retrieveData(getActivity(), Utilities.PLAY_STATUS).equals(Utilities.PAUSED)) {
                    if (sTrackId != null) {
                        // Max is set before progress because SeekBar clamps progress to its max.
                        // For example, a saved progress of 150000 set against the default max of
                        // 100 would be stored as 100.
                        sbHome__Progress.setMax(savedInstanceState.getInt("TOTAL_PROGRESS", 0));
                        sbHome__Progress.setProgress(savedInstanceState.getInt("PAUSE_PROGRESS", 0));

                        tvHome__CurrentDuration.setText(savedInstanceState.getString("PAUSE_CURRENT_POSITION", ""));
                        tvHome__TotalDuration.setText(savedInstanceState.getString("PAUSE_DURATION", ""));

                        pbHome__Loading.setVisibility(View.GONE);
                        ivHome__Play.setVisibility(View.VISIBLE);
                        ivHome__Play.setColorFilter(getContext().getResources().getColor(android.R.color.white));

                        // The bar stays disabled while paused; a position broadcast after playback
                        // resumes enables it again.
                        sbHome__Progress.setEnabled(false);
                    }
                } else if (Utilities.retrieveData(getActivity(), Utilities.PLAY_STATUS).equals(Utilities.STOP)) {
                    // Stopped state: the play button is shown in white and the labels keep their
                    // restored defaults.
                    pbHome__Loading.setVisibility(View.GONE);
                    ivHome__Play.setColorFilter(getContext().getResources().getColor(android.R.color.white));
                    ivHome__Play.setVisibility(View.VISIBLE);
                }
            }

            // The restore branch ends here, releasing the dialog and orientation as the loading
            // branches do.
            progressDialog.dismiss();
            Utilities.unFrizzOrientation(getActivity());
        } else {
            initTask();
        }

    }

    /**
     * Hands the current track to the service. This needs a download URL and an active network;
     * otherwise it shows a Snackbar and only releases the dialog and orientation.
     */
    private void playTrack() {
        if (sTrackDownloadUrl != null) {
            ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                ivHome__Play.setVisibility(View.GONE);
                pbHome__Loading.setVisibility(View.VISIBLE);
                sbHome__Progress.setEnabled(false);

                // The key is removed by its literal name. URL and PLAY_STATUS START are then
                // written before startService so they're present when the service handles the
                // start command.
                Utilities.removeKey(getActivity(), "SEEK_BAR_TOUCHED");
                Utilities.storeData(getActivity(), "URL", sTrackDownloadUrl);
                Utilities.storeData(getActivity(), Utilities.PLAY_STATUS, Utilities.START);
                getActivity().startService(new Intent(getActivity(), MediaPlayerService.class));

                progressDialog.dismiss();
                Utilities.unFrizzOrientation(getActivity());
            } else {
                Snackbar.make(vSnackBar, "Please enable internet connection.", Snackbar.LENGTH_SHORT).show();
                progressDialog.dismiss();
                Utilities.unFrizzOrientation(getActivity());
            }
        } else {
            Snackbar.make(vSnackBar, "Sorry, No tracks available.", Snackbar.LENGTH_SHORT).show();
            progressDialog.dismiss();
            Utilities.unFrizzOrientation(getActivity());
        }
    }

    /**
     * Chooses how to start loading. With a cached UID and PLAY_FREQUENTLY it goes straight to
     * getTrack. With a cached UID but no PLAY_FREQUENTLY it reads the admins first. With no UID it
     * drops DATE and reads the admins, so getTrack then takes its no-date branch and fetches from
     * the cloud.
     */
    private void initTask() {
        if (Utilities.retrieveData(getActivity(), Utilities.UID) != null) {
            uid = Utilities.retrieveData(getActivity(), Utilities.UID);

            if (Utilities.retrieveData(getActivity(), Utilities.PLAY_FREQUENTLY) == null) {
                ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()) {
                    getPlayFrequently();
                } else {
                    Snackbar.make(vSnackBar, "Please enable internet connection.", Snackbar.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    Utilities.unFrizzOrientation(getActivity());
                }
            } else {
                getTrack();
            }
        } else {
            Utilities.removeKey(getActivity(), "DATE");
            ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                getPlayFrequently();
            } else {
                Snackbar.make(vSnackBar, "Please enable internet connection.", Snackbar.LENGTH_SHORT).show();
                progressDialog.dismiss();
                Utilities.unFrizzOrientation(getActivity());
            }
        }
    }

    /**
     * A single read of "admins". Every child overwrites UID and PLAY_FREQUENTLY in turn, so with
     * several admins the last child read wins. Both success and cancellation continue to getTrack,
     * which works with whatever values are already stored.
     */
    private void getPlayFrequently() {
        FirebaseDatabase.getInstance().getReference()
                .child("admins")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                uid = String.valueOf(ds.child("admin_id").getValue());
                                Utilities.storeData(getActivity(), Utilities.UID, uid);
                                Utilities.storeData(getActivity(), Utilities.PLAY_FREQUENTLY, String.valueOf(ds.child("setting_play_frequently").getValue()));
                            }
                        }

                        getTrack();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        getTrack();
                    }
                });
    }

    /**
     * No stored DATE means no track has been picked yet, so one is fetched from the cloud. A DATE
     * without PLAY_FREQUENTLY keeps the stored track indefinitely. With both present, the date
     * window below decides.
     */
    private void getTrack() {
        if (Utilities.retrieveData(getActivity(), "DATE") == null) {
            ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                getCloudTrack();
            } else {
                Snackbar.make(vSnackBar, "Please enable internet connection.", Snackbar.LENGTH_SHORT).show();
                progressDialog.dismiss();
                Utilities.unFrizzOrientation(getActivity());
            }
        } else if (Utilities.retrieveData(getActivity(), Utilities.PLAY_FREQUENTLY) == null) {
            getLocalTrack();
        } else {
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                // Formatting then parsing drops the time, so 14:30 today becomes midnight today
                // and compares equal to the stored date on the same day.
                Date currentDate = simpleDateFormat.parse(simpleDateFormat.format(calendar.getTime()));

                // The date stored with the current track.
                calendar.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(Utilities.retrieveData(getActivity(), "DATE")));
                Date storedDate = simpleDateFormat.parse(simpleDateFormat.format(calendar.getTime()));

                // The stored date is parsed and then pushed forward by PLAY_FREQUENTLY days. For
                // example, with a stored date D and PLAY_FREQUENTLY 3, the local track is kept on
                // D, D+1 and D+2, and a cloud track is fetched from D+3 onwards. A PLAY_FREQUENTLY
                // value that is not an integer keeps the local track, as a date that can't be parsed
                // does.
                calendar.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(Utilities.retrieveData(getActivity(), "DATE")));
                calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(Utilities.retrieveData(getActivity(), Utilities.PLAY_FREQUENTLY)));
                Date deadlineDate = simpleDateFormat.parse(simpleDateFormat.format(new Date(calendar.getTimeInMillis())));

                // A current date on or before the stored date, for example after the device clock
                // is set back, keeps the local track.
                if (currentDate.before(storedDate) || currentDate.equals(storedDate)) {
                    getLocalTrack();
                } else if (currentDate.before(deadlineDate)) {
                    getLocalTrack();
                } else if (currentDate.equals(deadlineDate) || currentDate.after(deadlineDate)) {
                    ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                    if (networkInfo != null && networkInfo.isConnected()) {
                        getCloudTrack();
                    } else {
                        Snackbar.make(vSnackBar, "Please enable internet connection.", Snackbar.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                        Utilities.unFrizzOrientation(getActivity());
                    }
                }
            } catch (ParseException | NumberFormatException e) {
                e.printStackTrace();
                getLocalTrack();
            }
        }
    }

    /**
     * Uses the stored track if a TRACK_ID exists. Otherwise it clears any leftover name and URL
     * and falls back to the cloud, which needs a network connection.
     */
    private void getLocalTrack() {
        if (Utilities.retrieveData(getActivity(), Utilities.TRACK_ID) == null) {
            Utilities.removeData(getActivity(), Utilities.TRACK_NAME);
            Utilities.removeData(getActivity(), Utilities.TRACK_DOWNLOAD_URL);

            ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                getCloudTrack();
            } else {
                Snackbar.make(vSnackBar, "Please enable internet connection.", Snackbar.LENGTH_SHORT).show();
                progressDialog.dismiss();
                Utilities.unFrizzOrientation(getActivity());
            }
        } else {
            // The fields are copied from preferences so the view, onSaveInstanceState and
            // playTrack all see the same track.
            sTrackId = Utilities.retrieveData(getActivity(), Utilities.TRACK_ID);
            sTrackName = Utilities.retrieveData(getActivity(), Utilities.TRACK_NAME);
            sTrackDownloadUrl = Utilities.retrieveData(getActivity(), Utilities.TRACK_DOWNLOAD_URL);
            readyTrack();
        }
    }

    private void getCloudTrack() {
        // uid, set by initTask or getPlayFrequently, selects the track list under "tracks". Without
        // one, as when no admin could be read, there are no tracks.
        if (uid == null) {
            Snackbar.make(vSnackBar, "Sorry, No tracks available.", Snackbar.LENGTH_SHORT).show();
            progressDialog.dismiss();
            Utilities.unFrizzOrientation(getActivity());
            return;
        }
        FirebaseDatabase.getInstance().getReference()
                .child("tracks")
                .child(uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The stored track changes only when a next track is found. For children
                        // A, B and C with B stored, A is skipped, B sets bResumeResult and C is
                        // stored. With C stored, or with an id that isn't in the list, nothing is
                        // stored, and the old TRACK_ID and its DATE stay, so the same track is
                        // shown again.
                        if (dataSnapshot.getChildrenCount() > 0) {
                            Boolean bResult = false,
                                    bResumeResult = false;

                            // Store the track following the previously stored one, or the first track if none is stored
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                if (!bResult) {
                                    if (Utilities.retrieveData(getActivity(), "TRACK_ID") == null) {
                                        storeTrack((String) ds.child("track_id").getValue(), (String) ds.child("name").getValue(), (String) ds.child("download_url").getValue());
                                        bResult = true;
                                    } else {
                                        if (bResumeResult) {
                                            storeTrack((String) ds.child("track_id").getValue(), (String) ds.child("name").getValue(), (String) ds.child("download_url").getValue());
                                            bResult = true;
                                        } else if (((String) ds.child("track_id").getValue()).equals(Utilities.retrieveData(getActivity(), "TRACK_ID"))) {
                                            bResumeResult = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            // An empty list clears DATE and the stored track. The check below then
                            // reports no tracks, and the next load starts again from the first
                            // child.
                            Utilities.removeData(getActivity(), "DATE");

                            Utilities.removeData(getActivity(), "TRACK_ID");
                            Utilities.removeData(getActivity(), "TRACK_NAME");
                            Utilities.removeData(getActivity(), "TRACK_DOWNLOAD_URL");
                        }

                        // This runs after every result, so the shown track is always whatever the
                        // preferences hold after the loop, whether newly stored or unchanged.
                        if (Utilities.retrieveData(getActivity(), "TRACK_ID") == null) {
                            Snackbar.make(vSnackBar, "Sorry, No tracks available.", Snackbar.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                            Utilities.unFrizzOrientation(getActivity());
                        } else {
                            sTrackId = Utilities.retrieveData(getActivity(), "TRACK_ID");
                            sTrackName = Utilities.retrieveData(getActivity(), "TRACK_NAME");
                            sTrackDownloadUrl = Utilities.retrieveData(getActivity(), "TRACK_DOWNLOAD_URL");
                            readyTrack();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // The Firebase error code is shown as is, and no track fields are changed.
                        Snackbar.make(vSnackBar, "Error: " + databaseError.getCode(), Snackbar.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                        Utilities.unFrizzOrientation(getActivity());
                    }
                });
    }

    /**
     * Writes only to preferences; the parameters shadow the fields, so callers reload the fields
     * from the stored keys afterwards. DATE is today in dd/MM/yyyy and marks the start of the
     * window that getTrack checks against PLAY_FREQUENTLY.
     */
    private void storeTrack(String sTrackId, String sTrackName, String sTrackDownloadUrl) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        String sDate = simpleDateFormat.format(calendar.getTime());
        Utilities.storeData(getActivity(), "DATE", sDate);

        Utilities.storeData(getActivity(), "TRACK_ID", sTrackId);
        Utilities.storeData(getActivity(), "TRACK_NAME", sTrackName);
        Utilities.storeData(getActivity(), "TRACK_DOWNLOAD_URL", sTrackDownloadUrl);
    }

    /**
     * Last step of a successful load: shows the title, replaces the spinner with the play button
     * and releases the dialog and orientation.
     */
    private void readyTrack() {
        tvHome__Title.setText(sTrackName);

        pbHome__Loading.setVisibility(View.GONE);
        ivHome__Play.setVisibility(View.VISIBLE);
        progressDialog.dismiss();
        Utilities.unFrizzOrientation(getActivity());
    }

    @Override
    public void onDestroyView() {
        // Unregisters the receiver registered in onViewCreated, before the view is torn down, so
        // broadcasts no longer reach the view fields.
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is tested in its own if. An intent carries one action, so one block
            // runs. VISIBLE_PAUSE shows the pause icon, meaning playback is under way.
            if (intent.getAction().equals(Utilities.MEDIA_PLAYER__VISIBLE_PAUSE)) {
                pbHome__Loading.setVisibility(View.GONE);
                ivHome__Play.setImageResource(R.drawable.ic_pause);
                ivHome__Play.setColorFilter(getContext().getResources().getColor(android.R.color.white));
                ivHome__Play.setVisibility(View.VISIBLE);
            }

            if (intent.getAction().equals(Utilities.MEDIA_PLAYER__SET_MAX_SEEK_BAR)) {
                // Duration arrives in milliseconds and becomes the seek bar max, so positions sent
                // later use the same unit.
                int iDuration = intent.getIntExtra(Utilities.DURATION, 0);
                sbHome__Progress.setMax(iDuration);
                showDuration(iDuration, tvHome__TotalDuration);

                Utilities.unFrizzOrientation(getActivity());
            }

            if (intent.getAction().equals(Utilities.MEDIA_PLAYER__COMPLETED)) {
                // Completion resets the bar and labels but keeps sTrackDownloadUrl, so tapping
                // play starts the same track again.
                sbHome__Progress.setProgress(0);
                tvHome__CurrentDuration.setText("");
                tvHome__TotalDuration.setText("");
                sbHome__Progress.setEnabled(false);

                ivHome__Play.setImageResource(R.drawable.ic_play);
                ivHome__Play.setColorFilter(getContext().getResources().getColor(android.R.color.white));
                ivHome__Play.setVisibility(View.VISIBLE);
            }

            if (intent.getAction().equals(Utilities.MEDIA_PLAYER__SET_SEEK_BAR_CURRENT_POSITION)) {
                int iCurrentPosition = intent.getIntExtra(Utilities.CURRENT_POSITION, 0);
                sbHome__Progress.setProgress(iCurrentPosition);
                // Position updates are what re-enable seeking after it was disabled on release, on
                // start or on pause.
                sbHome__Progress.setEnabled(true);

                showDuration(iCurrentPosition, tvHome__CurrentDuration);
            }

            if (intent.getAction().equals(Utilities.MEDIA_PLAYER__VISIBLE_PLAY)) {
                pbHome__Loading.setVisibility(View.GONE);
                ivHome__Play.setImageResource(R.drawable.ic_play);
                ivHome__Play.setColorFilter(getContext().getResources().getColor(android.R.color.white));
                ivHome__Play.setVisibility(View.VISIBLE);
                sbHome__Progress.setEnabled(false);

                // PAUSED is recorded here, and onSaveInstanceState and the restore path read it to
                // decide whether to keep seek bar state.
                Utilities.storeData(getActivity(), Utilities.PLAY_STATUS, Utilities.PAUSED);
                Utilities.unFrizzOrientation(getActivity());
            }

            if (intent.getAction().equals(Utilities.MEDIA_PLAYER__STOPPED)) {
                // Stopping clears PLAY_STATUS and sTrackDownloadUrl and greys the button, so
                // playTrack reports no tracks until a track is loaded again.
                Utilities.removeKey(getActivity(), Utilities.PLAY_STATUS);
                pbHome__Loading.setVisibility(View.GONE);
                ivHome__Play.setImageResource(R.drawable.ic_play);
                ivHome__Play.setColorFilter(getContext().getResources().getColor(R.color.colorInactiveButton));
                ivHome__Play.setVisibility(View.VISIBLE);

                sbHome__Progress.setProgress(0);
                sbHome__Progress.setEnabled(false);

                sTrackDownloadUrl = null;
                tvHome__Title.setText("");
                tvHome__CurrentDuration.setText("");
                tvHome__TotalDuration.setText("");

                Utilities.unFrizzOrientation(getActivity());
            }
        }
    };

    /**
     * Formats milliseconds as minutes and leftover seconds. 125000 ms gives 2 minutes and 125 −
     * 120 = 5 seconds, so "02:05". Minutes aren't capped at 59: 3725000 ms shows "62:05".
     */
    private void showDuration(int iDuration, TextView cTextView) {
        cTextView.setText(String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(iDuration),
                TimeUnit.MILLISECONDS.toSeconds(iDuration) -
                        TimeUnit.MINUTES.toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes(iDuration))));
    }

    /**
     * Stops MediaPlayerService through the host activity, so it must be called only while the
     * fragment is attached.
     */
    public void stopMediaPlayerService() {
        getActivity().stopService(new Intent(getActivity(), MediaPlayerService.class));
    }

}
