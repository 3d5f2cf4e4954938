/*
 * Shows the details of one video item: a poster image plus title, date, genre, summary, credits,
 * rating and outside reference links. newInstance packs the id, video type and poster mtime into
 * the arguments, and onCreate reads them back. Each onResume calls refresh, which starts the
 * poster load through Fresco and asks ConnectionManager for the item's info. The listener
 * callbacks then switch from the loading view back to the main view. A successful result is stored
 * in mVideoItem and copied into the views by initData; an empty result leaves the screen.
 */
package com.zalvono.dsvideo.tvshow;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zalvono.dsvideo.BasicFragment;
import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.ErrorCode;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.VideoItem;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.widget.CustomScrollView;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.util.Locale;

public class TVShowInfoFragment extends BasicFragment {
    private String mId;
    private Common.VideoType mVideoType;
    private VideoItem mVideoItem;
    private String mPosterMtime;

    private SimpleDraweeView mPoster;
    private TextView mTitle;
    private TextView mGenre;
    private TextView mDate;
    private TextView mDirector;
    private TextView mWriter;
    private TextView mCast;
    private TextView mSummary;
    private View mClassificationLayout;
    private TextView mClassification;
    private View mReferenceLayout;
    private TextView mIMDBRef;
    private TextView mAtMovieRef;

    /**
     * The argument keys written here must match the ones onCreate reads. The type is stored with
     * toString and restored by upper-casing it into valueOf, so videoType must be non-null and its
     * toString must upper-case to a constant name.
     */
    public static TVShowInfoFragment newInstance(String id, Common.VideoType videoType, String posterMtime){
        TVShowInfoFragment f = new TVShowInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", videoType.toString());
        bundle.putString("key_post_mtime", posterMtime);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mId = bundle.getString("id");
        String type = bundle.getString("type");
        // If no type argument exists, mVideoType stays null; refresh calls mVideoType.toString(),
        // so the fragment relies on newInstance having set it.
        if(type != null)
            mVideoType = Common.VideoType.valueOf(type.toUpperCase(Locale.US));
        // A missing mtime becomes an empty string rather than null before it is passed to
        // getPosterUri.
        mPosterMtime = bundle.getString("key_post_mtime", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tvshow_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hands the scroll view and loading indicator to the base class; getTVShowInfo later
        // switches between them with showLoadingView and showMainView.
        setMainView(view.findViewById(R.id.scroll_view));
        setLoadingView(view.findViewById(R.id.loading));

        mPoster = (SimpleDraweeView)view.findViewById(R.id.poster);
        mTitle = (TextView)view.findViewById(R.id.title);
        mGenre = (TextView)view.findViewById(R.id.genre);
        mDate = (TextView)view.findViewById(R.id.date);
        mDirector = (TextView)view.findViewById(R.id.director);
        mWriter = (TextView)view.findViewById(R.id.writer);
        mCast = (TextView)view.findViewById(R.id.cast);
        mSummary = (TextView)view.findViewById(R.id.summary);
        mClassificationLayout = view.findViewById(R.id.classification_layout);
        mClassification = (TextView)view.findViewById(R.id.classification);
        mReferenceLayout = view.findViewById(R.id.reference_layout);
        mIMDBRef = (TextView)view.findViewById(R.id.reference_imdb);
        mAtMovieRef = (TextView)view.findViewById(R.id.reference_atmovie);

        final CustomScrollView scrollView = (CustomScrollView)view.findViewById(R.id.scroll_view);
        // The cast requires the host activity to be a TVShowActivity, otherwise a
        // ClassCastException is thrown here.
        final TVShowActivity activity = (TVShowActivity) getBasicActivity();
        scrollView.setViewToMove(activity.getContentView());
        scrollView.setToolBar(activity.getToolBar());
        scrollView.setBottomY(activity.getBottomY());
        scrollView.setCanMoveParent(activity.hasBackDrop());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen fetches the poster and the info again.
        refresh(false);
    }

    @Override
    public void refresh(boolean stopCache) {
        super.refresh(stopCache);

        // The poster request is built only when getPosterUri returns a URI; with null, the view
        // keeps whatever image it already has.
        String posterUri = ConnectionManager.getPosterUri(mId, mVideoType.toString(), mPosterMtime);
        if(posterUri != null) {
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(posterUri))
                    .build();
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .build();
            mPoster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mPoster.setController(controller);
        }
        // The info request runs whether or not a poster URI was found.
        getTVShowInfo();
    }

    private void getTVShowInfo() {
        // The loading view stays up until one of the three callbacks below calls showMainView.
        showLoadingView();

        ConnectionManager.getVideoInfo(mVideoType, mId, new ConnectionManager.VideoListListener() {
            @Override
            public void onGetVideoList(VideoItems videoItems) {
                // An empty result clears the whole CacheManager cache and goes back from this
                // screen; showMainView is not called on this path.
                if(videoItems.getVideos().size() == 0) {
                    CacheManager.getInstance().clear();
                    getBasicActivity().onBackPressed();
                    return;
                }
                // Only the first returned item is shown; any others are ignored.
                mVideoItem = videoItems.getVideos().get(0);
                initData();
                showMainView();
            }

            @Override
            public void onGetError(final int errcode) {
                // The error dialog shows the text mapped from the code, and a click on the dialog
                // opens the login page only for code 105. The main view is shown right after the
                // dialog is opened, not after it is closed.
                showError(ErrorCode.getErrStrWithCode(errcode), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 105: session is no longer logged in
                        if (errcode == 105) {
                            Utils.showLoginPage(getContext());
                        }
                    }
                });
                showMainView();
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                // A certificate fingerprint failure shows the exception message with a click
                // handler that does nothing.
                showError(e.getMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                showMainView();
            }
        });
    }

    private void initData() {
        // The callback can arrive after the fragment has left its activity; the isAdded check
        // stops getString and getActivity from running while detached.
        if (mVideoItem == null)
            return;
        if (!isAdded())
            return;

        final VideoItem.Additional additional = mVideoItem.getAdditional();
        mTitle.setText(mVideoItem.getTitle());
        mDate.setText(mVideoItem.getDate());
        mSummary.setText(additional.getSummary());
        mGenre.setText(additional.getGenreString());

        final String imdbId = mVideoItem.getAdditional().getImdbId();
        final String atMovieId = mVideoItem.getAdditional().getAtMovieId();
        // The reference layout is made visible by either id, and this method never hides it again.
        if (!TextUtils.isEmpty(imdbId)) {
            mReferenceLayout.setVisibility(View.VISIBLE);
            mIMDBRef.setVisibility(View.VISIBLE);

            mIMDBRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    String uri = "imdb:///title/"+ imdbId;
                    if (Common.isUriAvailable(getActivity(), uri)) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Common.getImdbUrl(imdbId)));
                    }
                    startActivity(intent);
                }
            });
        }

        if (!TextUtils.isEmpty(atMovieId)) {
            mReferenceLayout.setVisibility(View.VISIBLE);
            mAtMovieRef.setVisibility(View.VISIBLE);

            mAtMovieRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent2;
                    String url = Common.getAtMovieUrl(atMovieId);
                    intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent2);
                }
            });
        }

        // Empty fields are hidden with GONE; this method only ever hides these views and never
        // sets them back to VISIBLE.
        if (TextUtils.isEmpty(additional.getDirectorString()))
            mDirector.setVisibility(View.GONE);
        if (TextUtils.isEmpty(additional.getWriterString()))
            mWriter.setVisibility(View.GONE);
        if (TextUtils.isEmpty(additional.getActorString()))
            mCast.setVisibility(View.GONE);
        if (TextUtils.isEmpty(additional.getSummary()))
            mSummary.setVisibility(View.GONE);
        if (TextUtils.isEmpty(additional.getGenreString()))
            mGenre.setVisibility(View.GONE);

        // Keeps only the part of the date before the first space, e.g. "2015-03-02 20:00:00"
        // becomes "2015-03-02". A date made only of spaces splits to an empty array, which the
        // length check handles.
        String[] temp = mVideoItem.getDate().split(" ");
        if(temp.length > 0) {
            mDate.setText(temp[0]);
        }
        mGenre.setText(additional.getGenreString());
        mSummary.setText(additional.getSummary());

        // Each credit line renders as a bold localized label, " : ", then the names, e.g.
        // "<b>Director</b> : A, B". The text is still set on views hidden above.
        Spanned spanned = Html.fromHtml("<b>" + getString(R.string.title_director) + "</b> : " + additional.getDirectorString());
        mDirector.setText(spanned);
        spanned = Html.fromHtml("<b>" + getString(R.string.title_writer) + "</b> : " + additional.getWriterString());
        mWriter.setText(spanned);
        spanned = Html.fromHtml("<b>" + getString(R.string.title_actor) + "</b> : " + additional.getActorString());
        mCast.setText(spanned);

        // The rating shows only when a certificate exists and the item is not a TV recording;
        // otherwise its layout is hidden explicitly.
        if(!TextUtils.isEmpty(mVideoItem.getCertificate()) && mVideoType != Common.VideoType.TV_RECORD) {
            mClassificationLayout.setVisibility(View.VISIBLE);
            mClassification.setText(mVideoItem.getCertificate());
        }else{
            mClassificationLayout.setVisibility(View.GONE);
        }
    }

}
