/*
 * Binds the activity_share layout to typed fields, so callers reach its message field, progress
 * bar, room list, search box and send button without repeated id lookups. Either inflate overload
 * creates the view tree and hands it to bind. bind can also be called directly on a tree inflated
 * elsewhere; it looks up every required child by id and builds the immutable holder. A layout that
 * lacks any of these ids fails at bind time rather than at first use.
 */
package io.seltatro.seltatro_client.file_sharing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.seltatro.seltatro_client.file_sharing.R;

public final class ActivityShareBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; bind casts the passed view to
   * ConstraintLayout, so the layout root must be of that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText messageEdit;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView roomListView;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final Button sendButton;

  @NonNull
  public final TextInputLayout textInputLayout;

  /**
   * Private, so instances come only from bind, after every child has been found non-null.
   */
  private ActivityShareBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText messageEdit, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView roomListView, @NonNull SearchView searchView,
      @NonNull Button sendButton, @NonNull TextInputLayout textInputLayout) {
    this.rootView = rootView;
    this.messageEdit = messageEdit;
    this.progressBar = progressBar;
    this.roomListView = roomListView;
    this.searchView = searchView;
    this.sendButton = sendButton;
    this.textInputLayout = textInputLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root gets no layout parameters from a parent and
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with the parent so the root takes layout params from it, but never attaches here;
    // attaching is done by hand below, and parent must then be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShareBinding bind(@NonNull View rootView) {
    // Looks up each required view; the id of the first missing one is reported.
    int id;
    // Each missing view breaks out of this labeled block with id still holding that view's id,
    // skipping the return, so the code after the block reports the first absent one.
    missingId: {
      id = R.id.messageEdit;
      TextInputEditText messageEdit = ViewBindings.findChildViewById(rootView, id);
      if (messageEdit == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.roomListView;
      RecyclerView roomListView = ViewBindings.findChildViewById(rootView, id);
      if (roomListView == null) {
        break missingId;
      }

      id = R.id.searchView;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.sendButton;
      Button sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.textInputLayout;
      TextInputLayout textInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayout == null) {
        break missingId;
      }

      return new ActivityShareBinding((ConstraintLayout) rootView, messageEdit, progressBar,
          roomListView, searchView, sendButton, textInputLayout);
    }
    // getResourceName yields the full "package:type/entry" name, so the message names the missing
    // view readably instead of by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
