/*
 * Plays a bundled intro video and shows the app's version name beneath it. create() must be used,
 * or setActivity called, before the view is built, because the prepared listener uses the stored
 * MainActivity to whiten its main frame. The listener then starts playback, makes the video view's
 * background transparent and sets the cancelable flag that isCancelable reports. When playback
 * completes, it is stopped. The version label is filled while the view is created, and a lookup
 * failure is only printed.
 */
package it.sellevan.app;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

public class IntroVideoFragment extends Fragment {

    private View rootView;

    private VideoView videoView;
    private MainActivity activity;

    /**
     * Stays false while the video is loading and turns true only in the prepared callback, so a
     * caller polling isCancelable sees false until playback can begin.
     */
    private boolean cancelable = false;

    /**
     * The activity is stored here rather than taken from getActivity() later, and the prepared
     * callback dereferences it, so it must be set before the video becomes ready.
     */
    public static IntroVideoFragment create(MainActivity activity) {
        IntroVideoFragment introVideoFragment = new IntroVideoFragment();
        introVideoFragment.setActivity(activity);

        return introVideoFragment;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.intro_video_fragment, container, false);
        videoView = (VideoView) rootView.findViewById(R.id.intro_video_container);

        // The URI points at a resource inside this app's own package by a fixed numeric path
        // rather than by a resource name.
        Uri videoUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131165184");

        // Keeps the video surface below the window's other content, so the version label stays
        // visible over it.
        videoView.setZOrderOnTop(false);
        videoView.setVideoURI(videoUri);

        final IntroVideoFragment fragment = this;

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer arg0)
            {
                // The main frame turns white at the moment the video is ready, just before
                // playback starts.
                activity.findViewById(R.id.main_frame).setBackgroundColor(getResources().getColor(android.R.color.white));
                fragment.videoView.requestFocus();
                fragment.videoView.start();
                // The background is cleared only after start(), so the layout's background stays
                // in place until frames are being played.
                fragment.videoView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

                // Written from the prepared callback; this is the only place the flag becomes
                // true.
                fragment.cancelable = true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // A null player is ignored; otherwise playback is stopped and the video's
                // resources are released.
                if (mp != null) {
                    fragment.videoView.stopPlayback();
                }
            }
        });

        showAppVersion();

        return rootView;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    /**
     * The package's versionName is shown with a "v" prefix, for example versionName 1.2 becomes
     * "v1.2". If the lookup or the label fails, the stack trace is printed and the label keeps its
     * layout text.
     */
    private void showAppVersion()
    {
        // Getting Version name for app
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

            TextView appVersionView = (TextView) rootView.findViewById(R.id.empty_content_app_version);
            appVersionView.setText(String.format("v%s",pInfo.versionName));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
