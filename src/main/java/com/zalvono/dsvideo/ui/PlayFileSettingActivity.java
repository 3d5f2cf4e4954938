/*
 * Lets the user pick which file of a video to play, then its audio track when needed, in guided
 * steps on top of one another. FileFragment lists the files from the intent and hands the chosen
 * one to the shared PlayControlHelper. It waits for the helper to fetch that file's tracks, then
 * either pushes AudioTrackFragment or finishes. Both steps end in finishWithFile, which returns
 * whatever file the helper now holds as selected.
 */
package com.zalvono.dsvideo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.zalvono.dsvideo.PlayControlHelper;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.model.VideoItem;
import com.zalvono.dsvideo.model.vo.AudioTrackVo;

import java.util.List;

/**
 * The file a video plays (extras "video_files" and the selected "video_file"), then, where the
 * file has more than one, its audio track. The choice goes to the video's PlayControlHelper (the
 * track is also saved on the server); the result names the file chosen.
 */
public class PlayFileSettingActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on first creation; on re-creation the fragment manager restores the step.
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, new FileFragment(), android.R.id.content);
        }
    }

    private void finishWithFile() {
        setResult(RESULT_OK, new Intent().putExtra("video_file",
                (Parcelable) PlayControlHelper.getInstance().getSelectedFile()));
        finish();
    }

    public static class FileFragment extends CustomGuidedStepFragment {

        /**
         * Filled in onCreateActions; each action's id is an index into this array.
         */
        private Parcelable[] mFiles;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getString(R.string.settings_video), "", "",
                    getActivity().getDrawable(R.drawable.icon_default_video_setting));
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            Intent intent = getActivity().getIntent();
            mFiles = intent.getParcelableArrayExtra("video_files");
            VideoItem.File selected = intent.getParcelableExtra("video_file");
            for (int i = 0; i < mFiles.length; i++) {
                VideoItem.File file = (VideoItem.File) mFiles[i];
                // The id is the index i. The description reads like "1920x1080, 1.5 GB", where a
                // file size of "1536" would give "1.5 KB". Check set 1 makes the files a
                // single-choice group, and the current file is matched by id, not by object; with
                // no selected extra, nothing is checked.
                actions.add(new GuidedAction.Builder(getActivity()).id(i).title(file.getFileName())
                        .description(file.getResolutionX() + "x" + file.getResolutionY() + ", "
                                + Utils.humanReadableByteCount(Long.parseLong(file.getFileSize()), false))
                        .checkSetId(1).checked(selected != null && file.getId().equals(selected.getId()))
                        .build());
            }
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            final PlayControlHelper helper = PlayControlHelper.getInstance();
            // The loading view covers the wait for the server's answer; showMainView undoes it in
            // the listener.
            showLoadingView();
            // The tracks of the chosen file come with its playback settings from the server.
            helper.selectFile((VideoItem.File) mFiles[(int) action.getId()],
                    new PlayControlHelper.GetAudioTrackListener() {
                        @Override
                        public void onGetAudioTrack(AudioTrackVo.TrackInfo[] tracks) {
                            // The answer can arrive after the user has left this step; without
                            // this check getActivity and getFragmentManager could be null.
                            if (!isAdded()) return;
                            showMainView();
                            // The helper decides whether a track choice is needed; without one,
                            // the file choice is final.
                            if (helper.needSelectAudioTrack()) {
                                // Pushed on top, so back returns to the file list.
                                GuidedStepSupportFragment.add(getFragmentManager(), new AudioTrackFragment());
                            } else {
                                ((PlayFileSettingActivity) getActivity()).finishWithFile();
                            }
                        }
                    });
        }
    }

    /**
     * Lists the tracks the helper fetched for the file chosen in FileFragment, so it is only
     * meaningful after that step.
     */
    public static class AudioTrackFragment extends GuidedStepSupportFragment {

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getString(R.string.audio_track), "", "",
                    getActivity().getDrawable(R.drawable.icon_default_video_setting));
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            PlayControlHelper helper = PlayControlHelper.getInstance();
            AudioTrackVo.TrackInfo[] tracks = helper.getAudioTracks();
            for (int i = 0; i < tracks.length; i++) {
                // The check compares by reference: the selected track must be the same object as
                // one in getAudioTracks for it to show as checked.
                actions.add(new GuidedAction.Builder(getActivity()).id(i).title(tracks[i].getDisplayName())
                        .checkSetId(1).checked(tracks[i] == helper.getSelectedAudioTrack()).build());
            }
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            PlayControlHelper helper = PlayControlHelper.getInstance();
            // The action id indexes the same array the list was built from.
            helper.selectAudioTrackAndSavePlayback(helper.getAudioTracks()[(int) action.getId()]);
            ((PlayFileSettingActivity) getActivity()).finishWithFile();
        }
    }
}
