package com.android.vending;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.vending.model.Comment;
import com.android.vending.util.Util;

import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter used for rendering the comments for an application in a format
 * that is easy for the user to read in a list view.
 */
public class CommentsAdapter extends BaseAdapter {

  private Context mContext;
  protected Handler mHandler;

  /**
   * The List of {@link Comment} objects that represent the comments for this
   * package, in the order they were added.
   */
  private ArrayList<Comment> mComments = new ArrayList<Comment>();

  /**
   * Listener for clicks on the icons to mark an individual comment as spam.
   */
  protected View.OnClickListener mSpamIconClickListener;

  /**
   * ctor for the comments adapter.
   */
  public CommentsAdapter(Context ctx, Handler handler, View.OnClickListener spamIconClickListener) {
    this.mContext = ctx;
    this.mHandler = handler;
    this.mSpamIconClickListener = spamIconClickListener;
  }

  public int getCount() {
    return mComments.size();
  }

  public Object getItem(int position) {
    // Returns the position itself, not the Comment. Callers here read row tags instead of items.
    return position;
  }

  public long getItemId(int position) {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    final View commentsView;
    // Only recycled views of the comment layout are reused; any other view is replaced by a fresh
    // inflate.
    if (convertView != null && convertView.getId() == R.id.comment_list_item) {
      commentsView = convertView;
    } else {
      commentsView = Util.inflateView(R.layout.comment_list_item, mContext, null);
    }

    final Comment curComment = mComments.get(position);

    // if there is an author name, show that.  Otherwise show blank.
    TextView author = (TextView)commentsView.findViewById(R.id.author);
    // Each field is reset when missing, so text left from a recycled row never shows through.
    if (curComment.hasCreatorName()) {
      author.setText(curComment.getCreatorName());
    } else {
      author.setText("");
    }

    // if there is a timestamp, show that with a nice format.
    // Otherwise show blank.
    TextView time = (TextView)commentsView.findViewById(R.id.time);
    if (curComment.hasCreationTime()) {
      // The creation time is taken as milliseconds since the epoch and shown in the user's date
      // format.
      Date newDate = new Date(curComment.getCreationTime().longValue());
      time.setText(DateFormat.getDateFormat(mContext).format(newDate));
    } else {
      time.setText("");
    }

    // Body is the actual comment that the user left for that package.
    TextView commentBody = (TextView)commentsView.findViewById(R.id.comment_body);
    if (curComment.hasBody()) {
      commentBody.setText(curComment.getBody());
    } else {
      commentBody.setText("");
    }

    // If the user has provided a user rating on their comment
    // then show that.  Otherwise hide it and ignore it.
    RatingBar ratingBar = (RatingBar)commentsView.findViewById(R.id.rating);
    if (curComment.hasRating()) {
      ratingBar.setVisibility(View.VISIBLE);
      ratingBar.setRating(curComment.getRating());
    } else {
      ratingBar.setVisibility(View.GONE);
    }

    // Set the tag on this view, which is the creatorId.  This is needed to find which
    // views the user is interacting with.  For instance, if they choose the
    // option to "Mark as spam" (from the context menu), we look up this ID and
    // use that to determine the comment they are referring to.
    final String curCommentId;
    if (curComment.hasCreatorId()) {
      curCommentId = curComment.getCreatorId();
    } else {
      // The tag is never null, so the spam click and context menu always get a string.
      curCommentId = "UNKNOWN";
    }
    commentsView.setTag(curCommentId);

    // Clicking the spam icon marks the comment as spam.
    final ImageView spamIcon = (ImageView)commentsView.findViewById(R.id.spam_icon);
    spamIcon.setTag(curCommentId);
    spamIcon.setOnClickListener(mSpamIconClickListener);

    // We need to wait to do this until after the current comment view is laid out and rendered
    // since calculating the spam icon's touch space relies on the spam icon and the master comment
    // view already having had their geometry and location calculated.
    commentsView.getViewTreeObserver().addOnPreDrawListener(
        new ViewTreeObserver.OnPreDrawListener() {
      public boolean onPreDraw() {
        BaseActivity.addTouchDelegate(spamIcon, R.dimen.spam_icon_touch_padding);
        // Unregister ourself since we just wanted a single notification
        commentsView.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
      }
    });

    return commentsView;
  }

  /**
   * Adds a comment to the adapter.
   */
  public void addComment(Comment comment) {
    mComments.add(comment);
    notifyDataSetChanged();
  }

  /**
   * Removes a comment (such as for a confirmed mark-as-spam) from the adapter.
   */
  public void removeComment(String creatorId) {
    int index = -1;
    // Only the first comment with a matching creator id is removed. A null id matches a comment
    // whose creator id is null.
    for (int i = 0; i < mComments.size(); i++) {
      String commentCreatorId = mComments.get(i).getCreatorId();
      if (creatorId == null ? commentCreatorId == null : creatorId.equals(commentCreatorId)) {
        index = i;
        break;
      }
    }
    // An unknown id changes nothing and sends no change notification.
    if (index >= 0) {
      mComments.remove(index);
      notifyDataSetChanged();
    }
  }

  /**
   * Clears the list of comments, in preparation for a refresh, for instance.
   */
  public void clearComments() {
    mComments.clear();
    notifyDataSetChanged();
  }
}
