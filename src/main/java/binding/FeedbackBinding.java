/*
 * Typed access to the feedback screen (fragment_feedback): the three rating bars, the submit
 * button, the already-sent notice and the more-info link under the header. inflate builds the
 * layout and passes it to bind, which throws with the resource name of the first missing view.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.saptco.android.afct.R;

/**
 * Fields are only filled through bind, which passes six children it has checked, so each field
 * stays non-null for the binding's life.
 */
public final class FeedbackBinding {
  @NonNull
  private final CustomFragmentContainerRelative rootView;

  @NonNull
  public final RatingBar ratingBar1;

  @NonNull
  public final RatingBar ratingBar2;

  @NonNull
  public final RatingBar ratingBar3;

  @NonNull
  public final CommonButtonRightIcon submitButton;

  @NonNull
  public final TextView alreadySentNotice;

  @NonNull
  public final TextView moreLink;

  /**
   * The constructor only stores views that bind has already found and does no lookups.
   */
  private FeedbackBinding(@NonNull CustomFragmentContainerRelative rootView,
      @NonNull RatingBar ratingBar1, @NonNull RatingBar ratingBar2, @NonNull RatingBar ratingBar3,
      @NonNull CommonButtonRightIcon submitButton, @NonNull TextView alreadySentNotice,
      @NonNull TextView moreLink) {
    this.rootView = rootView;
    this.ratingBar1 = ratingBar1;
    this.ratingBar2 = ratingBar2;
    this.ratingBar3 = ratingBar3;
    this.submitButton = submitButton;
    this.alreadySentNotice = alreadySentNotice;
    this.moreLink = moreLink;
  }

  @NonNull
  public CustomFragmentContainerRelative getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.fragment_feedback, null, false));
  }

  @NonNull
  public static FeedbackBinding bind(@NonNull View rootView) {
    // id is declared outside the block so that the code after it can still read which lookup
    // failed.
    int id;
    // Each break jumps past the return to the throw below, so reaching the return means all six
    // children were found in the listed order.
    missingId: {
      id = R.id.f_feedback_rating1;
      // ViewBindings.findChildViewById searches among the root's children rather than matching the
      // root itself, and returns null when nothing has the id.
      RatingBar ratingBar1 = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar1 == null) {
        break missingId;
      }

      id = R.id.f_feedback_rating2;
      RatingBar ratingBar2 = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar2 == null) {
        break missingId;
      }

      id = R.id.f_feedback_rating3;
      RatingBar ratingBar3 = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar3 == null) {
        break missingId;
      }

      id = R.id.f_feedback_btn_submit;
      CommonButtonRightIcon submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.f_feedback_already_sent;
      TextView alreadySentNotice = ViewBindings.findChildViewById(rootView, id);
      if (alreadySentNotice == null) {
        break missingId;
      }

      id = R.id.f_feedback_more;
      TextView moreLink = ViewBindings.findChildViewById(rootView, id);
      if (moreLink == null) {
        break missingId;
      }

      // A root that is not a CustomFragmentContainerRelative throws ClassCastException here, only
      // after all six children were found.
      return new FeedbackBinding((CustomFragmentContainerRelative) rootView, ratingBar1,
          ratingBar2, ratingBar3, submitButton, alreadySentNotice, moreLink);
    }
    // id still holds the lookup that broke out. For example, if rating1 is found and rating2 is
    // missing, id is f_feedback_rating2, and its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is thrown for the first missing child only, so a layout missing several
    // children is reported one at a time.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
