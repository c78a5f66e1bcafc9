/*
 * Shows the details of one video passed in as a serialized argument: its title, a collapsible
 * description whose web addresses become clickable spans, duration, view count and creation time,
 * with the time and counters hidden for live items. After the views are inflated, onViewCreated
 * fills them in. When the video carries a related-content URL, it also asks APIManager for that
 * list. The JSON reply is parsed into a RelatedContentObj, handed to the hosting
 * VODDetailsActivity and drawn as a stack of inflated thumbnail rows. If no row is produced, the
 * activity is switched to another fragment.
 */
package net.minebex.soccer.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minebex.soccer.R;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.ui.content.RelatedContentObj;
import net.minebex.soccer.ui.content.VideoObj;
import net.minebex.soccer.ui.helper.LinkClickableSpan;
import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

import org.json.JSONObject;

public class VODDetailsFragment extends Fragment {
	private static final String TAG = VODDetailsFragment.class.getSimpleName();
	/**
	 * Bundle key under which newInstance stores the VideoObj and onCreate reads it back.
	 */
	private static final String VIDEO_OBJ_EXTRA = "videoobj";

	private TextView titleTx, descTx, descCollapseIconTx,
			dateTx,
			durationTx, viewsCountTx,
			relatedTitleTx;

	private View totalSeparator, durationSeparator;
	private LinearLayout relatedContentView;

	/**
	 * Set from the arguments in onCreate, so it is available before onViewCreated and the network
	 * callback read it.
	 */
	private VideoObj videoObj;
	/**
	 * Kept so related rows can be inflated later, when the network reply arrives after
	 * onCreateView has returned.
	 */
	private LayoutInflater layoutInflater;

	/**
	 * Wrapper around relatedContentView; it is made visible only when at least one related row was
	 * added.
	 */
	private View relatedContainerView;

	/**
	 * Keeping the video in the arguments lets the framework recreate the fragment with the same
	 * video.
	 */
	public static VODDetailsFragment newInstance(VideoObj videoObj) {
		VODDetailsFragment fragment = new VODDetailsFragment();
		Bundle args = new Bundle();
		args.putSerializable(VIDEO_OBJ_EXTRA, videoObj);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is only populated when the fragment is built through newInstance, and the
		// cast expects a VideoObj under this key.
		videoObj = (VideoObj) getArguments().getSerializable(VIDEO_OBJ_EXTRA);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.vod_details_fragment, container, false);
		layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		titleTx = (TextView) v.findViewById(R.id.title_tx);
		descCollapseIconTx = (TextView) v.findViewById(R.id.angle_icon_tx);
		durationTx = (TextView) v.findViewById(R.id.duration_tx);
		dateTx = (TextView) v.findViewById(R.id.update_tx);
		viewsCountTx = (TextView) v.findViewById(R.id.views_total_tx);

		totalSeparator = v.findViewById(R.id.views_total_sep);
		durationSeparator = v.findViewById(R.id.duration_sep);

		descTx = (TextView) v.findViewById(R.id.desc_tx);

		relatedContainerView = v.findViewById(R.id.related_container_panel);
		relatedContentView = (LinearLayout) v.findViewById(R.id.related_content_panel);

		relatedTitleTx = (TextView) v.findViewById(R.id.related_title_tx);

		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		// onCreateView has already run at this point, so every view field that setVideoDetails
		// writes to is assigned.
		setVideoDetails();
		// Without a URL no request is made, and the related panel keeps the visibility set by its
		// layout.
		if (videoObj.getRelatedContentUrl() != null) {
			setRelatedContent(videoObj.getRelatedContentUrl());
		}
	}

	/**
	 * The current icon text serves as the state: a down arrow means collapsed, so the description
	 * is shown and the icon flips to up; any other text collapses it again.
	 */
	private void descCollapseExpandAction() {
		if (descCollapseIconTx.getText().toString().equalsIgnoreCase(getString(R.string.fa_angle_down))) {
			descTx.setVisibility(View.VISIBLE);
			descCollapseIconTx.setText(getString(R.string.fa_angle_up));
		} else {
			descTx.setVisibility(View.GONE);
			descCollapseIconTx.setText(getString(R.string.fa_angle_down));
		}
	}

	private void setVideoDetails() {
		// Shown as-is when the video has no creation time (value 0).
		String when = "Now";
		String duration = Util.getDurationFormat(videoObj.getDurationSeconds());
		titleTx.setText(videoObj.getTitle());
		durationTx.setText(duration);
		viewsCountTx.setText(videoObj.getTotalView() + " views");
		// Only a non-empty description gets the toggle icon and click listeners, and it starts
		// hidden until the user expands it.
		if (videoObj.getDesc() != null && !videoObj.getDesc().isEmpty()) {
			descCollapseIconTx.setText(getString(R.string.fa_angle_down));
			Spannable spannable = Util.newSpannable(videoObj.getDesc());

			Pattern pattern = Patterns.WEB_URL;
			Matcher matcher = pattern.matcher(spannable);
			// Each WEB_URL match gets its own span over [start, end); for "see example.com now"
			// the span covers indices 4 to 15, and EXCLUSIVE_EXCLUSIVE keeps it from growing when
			// text is inserted at its edges.
			while (matcher.find())
			{
				int startIndex = matcher.start();
				int endIndex = matcher.end();
				LinkClickableSpan linkClickableSpan = new LinkClickableSpan(getActivity());
				spannable.setSpan(linkClickableSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			descTx.setText(spannable);
			// Without LinkMovementMethod the spans are drawn but never receive taps.
			descTx.setMovementMethod(LinkMovementMethod.getInstance());
			descTx.setVisibility(View.GONE);
			descCollapseIconTx.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					descCollapseExpandAction();
				}
			});

			// The title acts as a second toggle, sharing the same icon-based state.
			titleTx.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					descCollapseExpandAction();
				}
			});
		} else {
			descCollapseIconTx.setVisibility(View.GONE);
			descTx.setVisibility(View.GONE);
		}

		if (videoObj.getCreatedTimeUtc() != 0) {
			// The time is in seconds; the 1000L factor makes the multiply long, so 1,500,000,000
			// becomes 1,500,000,000,000 ms without int overflow.
			Date updated = new Date(videoObj.getCreatedTimeUtc() * 1000L);
			when = Util.getFormatTime(updated);
		}
		dateTx.setText(when);


		// For live videos, date, views, duration and both separators are hidden, because they
		// describe a finished recording.
		if (videoObj.getVideoType().equalsIgnoreCase("live")) {
			dateTx.setVisibility(View.GONE);
			viewsCountTx.setVisibility(View.GONE);
			totalSeparator.setVisibility(View.GONE);
			durationTx.setVisibility(View.GONE);
			durationSeparator.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces the title and description after the initial fill. A null argument leaves that text
	 * unchanged, and before onCreateView the view fields are null, so the call does nothing; the
	 * icon and visibility are not touched.
	 */
	public void update(String title, String desc) {
		Log.d(TAG, "fragment updated");
		if (titleTx != null && title != null) {
			titleTx.setText(title);
		}
		if (descTx != null && desc != null) {

			// Links are made clickable the same way as in setVideoDetails, so updated descriptions
			// keep working links.
			Spannable spannable = Util.newSpannable(desc);
			Pattern pattern = Patterns.WEB_URL;
			Matcher matcher = pattern.matcher(spannable);
			while (matcher.find())
			{
				int startIndex = matcher.start();
				int endIndex = matcher.end();
				LinkClickableSpan linkClickableSpan = new LinkClickableSpan(getActivity());
				spannable.setSpan(linkClickableSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			descTx.setMovementMethod(LinkMovementMethod.getInstance());

			descTx.setText(spannable);
		}
	}

	/**
	 * Issues the related-content request; the result is drawn later, on the response callback, by
	 * the RelatedContentObj overload.
	 */
	private void setRelatedContent(String urlRelatedContent) {

		Response.Listener<JSONObject> resListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				Log.d(TAG, jsonObject.toString());
				try {
					// Only a status of "ok" (any case) is parsed. A missing key or bad JSON throws
					// and is caught here, so no related rows are drawn.
					if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
						JSONObject resultsJson = jsonObject.getJSONObject("results");
						RelatedContentObj relatedContentObj = RelatedContentObj.parseFrom(resultsJson);
						// A null parse result skips rendering entirely, including the redirect to
						// another tab.
						if (relatedContentObj != null) {
							setRelatedContent(relatedContentObj);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
			}
		};

		ResponseAPIListener responseListener = new ResponseAPIListener(getActivity(), resListener);
		APIManager.getInstance()
				.relatedContent(TAG, urlRelatedContent, responseListener, errListener);
	}

	/**
	 * Builds one thumbnail row per related video and appends it to relatedContentView, then
	 * decides whether to show the panel or redirect.
	 */
	private void setRelatedContent(final RelatedContentObj relatedContentObj) {

		LinearLayout.LayoutParams childRelatedParam =
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

		childRelatedParam.setMargins(0, 0, 0, 0);


		int counterRelatedContent = 0;

		// The cast requires the host activity to be a VODDetailsActivity; it receives the whole
		// object even when the list turns out empty.
		final VODDetailsActivity vodDetailsAct = (VODDetailsActivity) getActivity();
		vodDetailsAct.setRelatedContent(relatedContentObj);

		if (relatedContentObj.getVideoObjList() != null && relatedContentObj.getVideoObjList().size() > 0) {
			for (final VideoObj obj : relatedContentObj.getVideoObjList()) {

				// The row is inflated without a parent; its layout params come from
				// childRelatedParam when it is added below.
				View view = layoutInflater.inflate(R.layout.base_video_thumb_side, null);

				View clickableVi = view.findViewById(R.id.clickable_panel);
				TextView titleTx = (TextView) view.findViewById(R.id.title_tx);
				TextView descTx = (TextView) view.findViewById(R.id.desc_tx);
				TextView channelTx = (TextView) view.findViewById(R.id.channel_tx);
				TextView totalViewTx = (TextView) view.findViewById(R.id.views_total_tx);
				TextView scheduleTx = (TextView) view.findViewById(R.id.update_tx);
				View liveNowPanel = view.findViewById(R.id.live_now_panel);
				TextView liveNowTx = (TextView) view.findViewById(R.id.live_now_tx);
				final ImageView photoIv = (ImageView) view.findViewById(R.id.photo_iv);
				ImageView playIv = (ImageView) view.findViewById(R.id.video_play_iv);
				View likesVi = view.findViewById(R.id.panel_likes);
				TextView durationTx = (TextView) view.findViewById(R.id.duration_tx);
				View totalPanel = view.findViewById(R.id.total_panel);
				View shadow = view.findViewById(R.id.shadow);

				// Streaming items open another details screen and category items open VODActivity;
				// any other type ignores the tap.
				clickableVi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent;
						if (obj.getTypeItem() == TypeContent.video_streaming) {
							intent = VODDetailsActivity.createIntent(getActivity(), obj);
							startActivity(intent);
						} else if (obj.getTypeItem() == TypeContent.video_category) {
							intent = VODActivity.createIntent(getActivity(), obj);
							startActivity(intent);
						}
					}
				});

				titleTx.setText(obj.getTitle());

				playIv.setVisibility(View.GONE);
				likesVi.setVisibility(View.VISIBLE);
				totalViewTx.setVisibility(View.VISIBLE);


				// Live rows show the live badge and hide duration and totals; other rows do the
				// reverse.
				if (obj.getVideoType().equalsIgnoreCase("live")) {
					liveNowPanel.setVisibility(View.VISIBLE);
					liveNowTx.setVisibility(View.VISIBLE);
					durationTx.setVisibility(View.GONE);
					totalPanel.setVisibility(View.GONE);
				} else {
					// A zero duration is treated as unknown, so the label is hidden rather than
					// showing a formatted zero.
					if (obj.getDurationSeconds() != 0) {
						String duration = Util.getDurationFormat(obj.getDurationSeconds());
						durationTx.setText(duration);
						durationTx.setVisibility(View.VISIBLE);
					} else {
						durationTx.setVisibility(View.GONE);
					}
					liveNowPanel.setVisibility(View.GONE);
					liveNowTx.setVisibility(View.GONE);
					totalPanel.setVisibility(View.VISIBLE);
				}
				if (obj.getOwnerName() != null) {
					channelTx.setVisibility(View.VISIBLE);
					channelTx.setText(obj.getOwnerName());
				} else {
					channelTx.setVisibility(View.GONE);
				}

				if (obj.getCreatedTimeUtc() != 0) {
					Date updated = new Date(obj.getCreatedTimeUtc() * 1000L);
					String when = Util.getFormatTime(updated);
					scheduleTx.setText(when);
					scheduleTx.setVisibility(View.VISIBLE);
				} else {
					scheduleTx.setVisibility(View.GONE);
				}
				if (obj.getDesc() != null && !obj.getDesc().isEmpty()) {
					// Only the first 10 words are shown, to keep row heights short.
					String limitedDesc = Util.limitNWords(obj.getDesc(), 10);
					descTx.setText(limitedDesc);
					descTx.setVisibility(View.VISIBLE);
				}
				else {
					descTx.setVisibility(View.GONE);
				}

				totalViewTx.setText(obj.getTotalView() + " views");

				// The image is loaded as a bitmap into a SimpleTarget that sets it on photoIv. The
				// placeholder covers both loading and failure.
				Glide.with(this)
						.load(obj.getImageSmall())
						.asBitmap()
						.error(R.drawable.placeholder900)
						.placeholder(R.drawable.placeholder900)
						.into(new SimpleTarget<Bitmap>() {
							@Override
							public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
								photoIv.setImageBitmap(bitmap);
							}
						});

				ViewGroup.MarginLayoutParams shadowParams = (ViewGroup.MarginLayoutParams) shadow.getLayoutParams();
				// Negative side margins stretch the shadow 5 pixels past each edge; requestLayout
				// makes the changed params take effect.
				shadowParams.setMargins(-5, 0, -5, 0);
				shadow.requestLayout();


				// Counts the rows actually added, which decides the panel-versus-redirect branch
				// below.
				counterRelatedContent += 1;

				// index -1 appends the view at the end
				relatedContentView.addView(view, -1, childRelatedParam);
			}
		}

		// With at least one row the panel is shown. With zero rows, whether from a null or empty
		// list, the branch below runs.
		if (counterRelatedContent > 0) {
			relatedContainerView.setVisibility(View.VISIBLE);
		} else {
			// no related content: switch the activity to another tab
			relatedContainerView.setVisibility(View.GONE);
			// The static flag is set before the switch to fragment index 2, so it is already true
			// when that fragment is shown.
			VODCommentFragment.NEED_TO_REDIRECT = true;
			vodDetailsAct.setCurrentFragment(2);
		}
	}
}
