/*
 * Typed view binding for the incoming call screen. The inflate methods build the layout from its
 * resource and hand the root to bind, which looks up six required child views by ID and keeps them
 * in final fields with the root layout. A view missing from the layout is reported at bind time as
 * an exception naming its resource, instead of appearing later as a null field.
 */
package io.seltatro.seltatro_client.call_kit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;

import io.seltatro.seltatro_client.call_kit.R;

public final class ActivityIncomingCallBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton acceptCallButton;

  @NonNull
  public final TextView callStatusLabel;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final ImageButton endCallButton;

  @NonNull
  public final TextView userNameLabel;

  @NonNull
  public final ShapeableImageView userPictureView;

  private ActivityIncomingCallBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton acceptCallButton, @NonNull TextView callStatusLabel,
      @NonNull ConstraintLayout constraintLayout, @NonNull ImageButton endCallButton,
      @NonNull TextView userNameLabel, @NonNull ShapeableImageView userPictureView) {
    this.rootView = rootView;
    this.acceptCallButton = acceptCallButton;
    this.callStatusLabel = callStatusLabel;
    this.constraintLayout = constraintLayout;
    this.endCallButton = endCallButton;
    this.userNameLabel = userNameLabel;
    this.userPictureView = userPictureView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root gets no layout parameters from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the parent's layout parameters still apply and the inflated
    // view, not the parent, is returned; when asked, the view is then attached by hand.
    View root = inflater.inflate(R.layout.activity_incoming_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIncomingCallBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID before searching, so breaking out of this block leaves id pointing
    // at the first view not found. The code after the block turns that ID into its resource name
    // for the message.
    missingId: {
      id = R.id.acceptCallButton;
      ImageButton acceptCallButton = ViewBindings.findChildViewById(rootView, id);
      if (acceptCallButton == null) {
        break missingId;
      }

      id = R.id.callStatusLabel;
      TextView callStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (callStatusLabel == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.endCallButton;
      ImageButton endCallButton = ViewBindings.findChildViewById(rootView, id);
      if (endCallButton == null) {
        break missingId;
      }

      id = R.id.userNameLabel;
      TextView userNameLabel = ViewBindings.findChildViewById(rootView, id);
      if (userNameLabel == null) {
        break missingId;
      }

      id = R.id.userPictureView;
      ShapeableImageView userPictureView = ViewBindings.findChildViewById(rootView, id);
      if (userPictureView == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so binding a root view of any other type fails here.
      return new ActivityIncomingCallBinding((ConstraintLayout) rootView, acceptCallButton,
          callStatusLabel, constraintLayout, endCallButton, userNameLabel, userPictureView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
