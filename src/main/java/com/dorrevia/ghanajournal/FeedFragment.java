/*
 * Shows one article from a string map passed as a serialized argument: title, channel name,
 * relative date, HTML description with clickable links, favicon and image. Whenever the page
 * becomes visible, it marks the article read in Settings and sends MSG_SHOW_AS_READ to
 * MainActivity's current board handler. Its buttons open the link, toggle the saved state, share,
 * and load or post comments. Comments run in a CommentsAsync task that creates the shared
 * FeedManager on first use. Posting without registration goes through LoginActivity first and
 * resumes in onActivityResult.
 */
package com.dorrevia.ghanajournal;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ocpsoft.pretty.time.PrettyTime;
import com.sun.syndication.io.impl.DateParser;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of FeedActivity: shows an article and marks it read once its page is shown. The
 * article's own code, name and category are used, since the page category can be "saved".
 */
public class FeedFragment extends Fragment implements View.OnClickListener {

	private String mCategory;
	/**
	 * The keys read are link, title, name, pubdate, description, image, code, category and
	 * position; a missing key reads as null.
	 */
	private HashMap<String, String> mFeed;
	private Settings mSettings;
	private FeedBoardUtils mBoadUtils;
	/**
	 * Created by the first CommentsAsync and reused by every later one.
	 */
	private FeedManager mFeedManager = null;
	private View rootView;

	/**
	 * The map travels as a Serializable argument, which is why it must be a HashMap; onCreate
	 * casts it back.
	 */
	public static FeedFragment newInstance(String category, HashMap<String, String> feed) {
		FeedFragment fragment = new FeedFragment();
		Bundle args = new Bundle();
		args.putString("category", category);
		args.putSerializable("feed", feed);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCategory = getArguments().getString("category");
		mFeed = (HashMap<String, String>) getArguments().getSerializable("feed");
		mSettings = new Settings(getActivity());
		mBoadUtils = new FeedBoardUtils(getActivity());
		// The pager shows its first page before attaching it, so setUserVisibleHint came too early.
		if (getUserVisibleHint()) {
			showAsRead();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// mSettings is still null before onCreate, so a hint arriving that early is ignored here
		// and onCreate's own check covers it; a page shown again marks it again.
		if (isVisibleToUser && mSettings != null) {
			showAsRead();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.feed_fragment, container, false);
		String link = mFeed.get("link");
		TextView title = (TextView) rootView.findViewById(R.id.feed_title);
		title.setText(mFeed.get("title"));
		title.setTypeface(mBoadUtils.tfBold);
		((TextView) rootView.findViewById(R.id.feed_channel)).setText(mFeed.get("name"));

		// As on the board: a date DateParser reads is shown relative, else the raw string.
		String pubDate = mFeed.get("pubdate");
		if (pubDate != null && !pubDate.isEmpty()) {
			Date odate = DateParser.parseDate(pubDate);
			((TextView) rootView.findViewById(R.id.feed_date))
					.setText(odate != null ? new PrettyTime().format(odate) : pubDate);
		}

		String desc = mFeed.get("description");
		TextView desc_tv = (TextView) rootView.findViewById(R.id.feed_description);
		// A missing description is shown as empty text instead of passing null to Html.fromHtml.
		desc_tv.setText(Html.fromHtml(desc == null ? "" : desc));
		desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
		desc_tv.setTypeface(mBoadUtils.tf);

		// Without a link there is no favicon url or image source, so both image views stay as the
		// layout left them.
		if (link != null && !link.isEmpty()) {
			ImageView fav_icon = (ImageView) rootView.findViewById(R.id.feed_favicon);
			// The same hash is set as the view's tag and passed to DisplayFavicon.
			String tag = Utils.getFaviconUrlHash(link);
			fav_icon.setTag(tag);
			mBoadUtils.imageLoader.DisplayFavicon(Utils.getFaviconUrl(link), fav_icon, tag);
			mBoadUtils.imageLoader.DownloadImageFromSources(mFeed.get("image"), link, getActivity(),
					(ImageView) rootView.findViewById(R.id.feed_image));
		}

		rootView.findViewById(R.id.feed_open).setOnClickListener(this);
		rootView.findViewById(R.id.feed_save).setOnClickListener(this);
		rootView.findViewById(R.id.feed_share).setOnClickListener(this);
		rootView.findViewById(R.id.feed_comments).setOnClickListener(this);
		rootView.findViewById(R.id.comment_send).setOnClickListener(this);
		// Labels the save button from the stored saved state, so the button is right on first
		// display.
		showSaved();
		return rootView;
	}

	private void showAsRead() {
		// Always passes true; nothing in this class marks an article unread.
		mSettings.markFeedAsReaded(mFeed.get("code"), mFeed.get("category"), mFeed.get("name"),
				mFeed.get("title"), true);
		if (MainActivity.instance != null) {
			Bundle b = new Bundle();
			b.putInt("MSG_ID", Messages.MSG_SHOW_AS_READ);
			b.putString("feed_name", mFeed.get("name"));
			// Position is passed on as the map's string, or null when the map has none.
			b.putString("feed_position", mFeed.get("position"));
			// the board the article was opened from
			sendMessage(MainActivity.instance.getCurrentHandler(), b);
		}
	}

	private void sendMessage(Handler handler, Bundle b) {
		// With no handler, such as no current board, the message is dropped.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	private void showSaved() {
		boolean saved = mSettings.isFeedSaved(mFeed.get("code"), mFeed.get("name"), mFeed.get("title"));
		((Button) rootView.findViewById(R.id.feed_save)).setText(saved ? R.string.article_unsave : R.string.save);
	}

	@Override
	public void onClick(View v) {
		String link = mFeed.get("link");
		switch (v.getId()) {
		case R.id.feed_open:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			break;
		case R.id.feed_save:
			// Reads the stored state and writes its negation, so each tap toggles; showSaved then
			// relabels the button from storage.
			boolean saved = mSettings.isFeedSaved(mFeed.get("code"), mFeed.get("name"), mFeed.get("title"));
			mSettings.markFeedAsSaved(mFeed.get("code"), mFeed.get("name"), mFeed.get("title"), !saved);
			showSaved();
			// MainActivity passes MSG_REFRESH_SAVED_LIST on to the saved list.
			if (MainActivity.instance != null) {
				Bundle b = new Bundle();
				b.putInt("MSG_ID", Messages.MSG_REFRESH_SAVED_LIST);
				b.putString("category", "saved");
				sendMessage(MainActivity.instance.getHanler(), b);
			}
			break;
		case R.id.feed_share:
			mBoadUtils.shareGeneric(getActivity(), link, mFeed.get("title"), getString(R.string.share_using_text));
			break;
		case R.id.feed_comments:
			rootView.findViewById(R.id.comments_box).setVisibility(View.VISIBLE);
			// A null comment makes the task only pull the existing comments.
			new CommentsAsync(null).execute();
			break;
		case R.id.comment_send:
			postComment();
			break;
		}
	}

	private void postComment() {
		String comment = ((EditText) rootView.findViewById(R.id.comment_edit)).getText().toString().trim();
		// A blank box does nothing, because the text is trimmed first.
		if (comment.isEmpty()) {
			return;
		}
		if (mSettings.isRegistered()) {
			new CommentsAsync(comment).execute();
		} else {
			// The comment stays in the box; onActivityResult sends it after the login.
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			intent.putExtra("login_for_comment", true);
			startActivityForResult(intent, Messages.MSG_RESULT_LOGIN_FOR_COMMENT);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes must equal MSG_RESULT_LOGIN_FOR_COMMENT; any other result, such as a
		// cancelled login, leaves the comment unsent in the box.
		if (requestCode == Messages.MSG_RESULT_LOGIN_FOR_COMMENT
				&& resultCode == Messages.MSG_RESULT_LOGIN_FOR_COMMENT) {
			postComment();
		}
	}

	/**
	 * Posts the comment when one is given, then pulls the article's comments (keyed by channel
	 * name and link) into the list.
	 */
	private class CommentsAsync extends AsyncTask<Void, Void, Map<?, ?>> {
		String mComment;
		/**
		 * Starts true so a pull-only run counts as success; a post fails only when postComment
		 * returns null.
		 */
		boolean posted = true;

		CommentsAsync(String comment) {
			mComment = comment;
			// The constructor runs on the calling thread, so the manager exists before
			// doInBackground uses it.
			if (mFeedManager == null) {
				mFeedManager = new FeedManager(getActivity());
			}
		}

		@Override
		protected Map<?, ?> doInBackground(Void... params) {
			if (mComment != null) {
				// The author name is the first and last name joined by one space.
				posted = mFeedManager.postComment(mSettings.getUserEmail(),
						mSettings.getUserFirstname() + " " + mSettings.getUserLastname(),
						mFeed.get("name"), mFeed.get("link"), mComment) != null;
			}
			return mFeedManager.pullComments(mFeed.get("name"), mFeed.get("link"));
		}

		@Override
		protected void onPostExecute(Map<?, ?> result) {
			// The fragment may have been detached while the task ran, and getString needs an
			// attached fragment.
			if (!isAdded()) {
				return;
			}
			// The box is cleared only after a successful post, so a failed post keeps the text for
			// another try.
			if (mComment != null && posted) {
				((EditText) rootView.findViewById(R.id.comment_edit)).setText("");
			}
			StringBuilder text = new StringBuilder();
			// Expects a COMMENTS list of maps with NAME and COMMENT keys and writes one "NAME:
			// COMMENT" line each; for example, two comments give two lines. Any other shape leaves
			// the text empty, and the no-comments string is shown.
			if (result != null && result.get("COMMENTS") instanceof List) {
				for (Object c : (List<?>) result.get("COMMENTS")) {
					text.append(((Map<?, ?>) c).get("NAME")).append(": ")
							.append(((Map<?, ?>) c).get("COMMENT")).append("\n");
				}
			}
			((TextView) rootView.findViewById(R.id.comments_list))
					.setText(text.length() > 0 ? text.toString() : getString(R.string.article_no_comments));
		}
	}
}
