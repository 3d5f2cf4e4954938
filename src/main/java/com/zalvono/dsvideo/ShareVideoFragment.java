/*
 * A dialog that shows and toggles public sharing of one video. The id, type and title travel in
 * the fragment arguments. Once the activity exists, the share state is loaded from the server and
 * fills the switch and link text, and the toolbar share action is enabled only while sharing is
 * on. Flipping the switch sends the new state, clears the video item cache and reloads. The
 * toolbar action sends the title and URL through the system chooser. Every dismissal notifies the
 * optional callback.
 */
package com.zalvono.dsvideo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.dsvideo.vos.video.VideoShareDataVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

public class ShareVideoFragment extends BasicDialogFragment {

    private static final String ID = "id";
    private static final String TYPE = "type";
    private static final String TITLE = "title";

    private CompoundButton mPublicShareSwitch;
    private EditText mShareLinkEditText;

    private MenuItem mShareMenu;

    private String mVideoId;
    private String mVideoType;
    private String mVideoTitle;
    /**
     * Null until share data first loads.
     */
    private String mUrl;

    /**
     * Optional; when set, it is told about every dismissal, whether or not anything changed.
     */
    private CallBacks mCallBacks;

    public static ShareVideoFragment newInstance(String id, String type, String title) {
        ShareVideoFragment fragment = new ShareVideoFragment();

        Bundle args = new Bundle();
        args.putString(ID, id);
        args.putString(TYPE, type);
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallBacks(CallBacks callBacks) {
        mCallBacks = callBacks;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mVideoId = bundle.getString(ID);
        mVideoType = bundle.getString(TYPE);
        mVideoTitle = bundle.getString(TITLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_share, container, false);

        mPublicShareSwitch = (CompoundButton) view.findViewById(R.id.toggle_is_public_share);
        mShareLinkEditText = (EditText) view.findViewById(R.id.share_links);
        view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });

        // The same listener is detached and reattached around programmatic updates in
        // getShareData.
        mPublicShareSwitch.setOnCheckedChangeListener(mShareListener);

        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
        setLoadingView(view.findViewById(R.id.loading));
        setMainView(view.findViewById(R.id.main));
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the first load only after the host activity exists.
        refresh(false);
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(mCallBacks != null){
            mCallBacks.onShareEdit();
        }
    }

    @Override public void refresh(boolean loginSid) {
        // The flag is ignored; every refresh reloads from the server.
        getShareData();
    }

    private void setupToolbar() {
        setToolbarTitle(R.string.sharing_shared_links);
        getToolbar().inflateMenu(R.menu.share_link);
        // Kept so getShareData can switch the action off while data is loading.
        mShareMenu = getToolbar().getMenu().findItem(R.id.menu_share);
        getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_share:
                        sendShareIntent();
                        return true;
                }
                return false;
            }
        });
    }

    private void getShareData() {
        if(mShareMenu != null) {
            // Disabled during loading so an old URL cannot be shared; it stays disabled if the
            // load fails.
            mShareMenu.setEnabled(false);
        }
        showLoadingView();
        ConnectionManager.getVideoShareData(mVideoId, mVideoType, new ConnectionManager.OnGetVideoShareDataListener() {
            @Override public void onGetError(int errorCode) {
                showMainView();
            }

            @Override public void onGetVideoShareData(VideoShareDataVo data) {
                // The reply can arrive after the fragment is detached; the views are then left
                // untouched.
                if(!isAdded()) return;

                boolean enableShare = data.getData().isEnableShare();
                mUrl = data.getData().getUrl();

                if(mShareMenu != null) {
                    mShareMenu.setEnabled(enableShare);
                }

                // Without detaching, setChecked would fire mShareListener and send the loaded
                // state back to the server, which would trigger another reload.
                mPublicShareSwitch.setOnCheckedChangeListener(null);
                mPublicShareSwitch.setChecked(enableShare);
                mPublicShareSwitch.setOnCheckedChangeListener(mShareListener);

                mShareLinkEditText.setText(getShareText());
                // The link field is greyed out whenever sharing is off.
                mShareLinkEditText.setEnabled(enableShare);
                mShareLinkEditText.setFocusable(true);

                showMainView();
            }

            @Override public void onCertFingerprintError(CertificateFingerprintException e) {
                showMainView();
            }
        });
    }

    private final CompoundButton.OnCheckedChangeListener mShareListener = new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setShareState(isChecked);
        }
    };

    private void setShareState(boolean isChecked) {
        // A progress dialog covers the screen while the state change is in flight.
        showProgressDialog();
        ConnectionManager.setVideoShareState(mVideoId, mVideoType, isChecked, new ConnectionManager.OnSetVideoShareStateListener() {
            @Override public void onGetError(int errorCode) {
                dismissProgressDialog();
            }

            @Override public void onSetVideoShareState(BaseVo result) {
                dismissProgressDialog();
                // Clears cached video items so other screens refetch the new share state, then
                // reloads this dialog's views.
                CacheManager.getInstance().clearVideoItemCache();
                refresh(true);
            }

            @Override public void onCertFingerprintError(CertificateFingerprintException e) {
                dismissProgressDialog();
            }
        });
    }

    private void sendShareIntent() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.sharing_share)));
    }

    private String getShareText() {
        // For example, title "Trip" and URL u produce "Trip:" followed by a newline and u. Before
        // loading, the URL part reads "null".
        return mVideoTitle + ":\n" + mUrl;
    }

    public interface CallBacks {
        void onShareEdit();
    }
}
