/*
 * Holds the profile_name_item row layout and its single TextView, found by id when bound. Either
 * inflate overload creates the row and delegates to bind, which throws a NullPointerException
 * naming the id if the text view is absent.
 */
package io.seltatro.seltatro_client.file_sharing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.seltatro.seltatro_client.file_sharing.R;

public final class ProfileNameItemBinding implements ViewBinding {
  /**
   * bind casts the given root to LinearLayout, so this layout's root must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView profileNameView;

  private ProfileNameItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView profileNameView) {
    this.rootView = rootView;
    this.profileNameView = profileNameView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileNameItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileNameItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; the row is attached below only when asked, and
    // the parent must then be non-null.
    View root = inflater.inflate(R.layout.profile_name_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileNameItemBinding bind(@NonNull View rootView) {
    // Looks up the required view; its id is reported if it is missing.
    int id;
    // Breaking out of this block skips the constructor call and leads to the exception below, with
    // id set to the lookup that failed.
    missingId: {
      id = R.id.profileNameView;
      TextView profileNameView = ViewBindings.findChildViewById(rootView, id);
      if (profileNameView == null) {
        break missingId;
      }

      return new ProfileNameItemBinding((LinearLayout) rootView, profileNameView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
