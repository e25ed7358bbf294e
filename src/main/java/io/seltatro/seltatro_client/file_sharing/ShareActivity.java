/*
 * Receives content shared from other apps. The intent's text or file URIs go into a
 * ShareActivityModel, and the room list loads asynchronously and appears once ready. The user then
 * filters rooms with the search box, types a message, picks rooms and sends. The Send button's
 * enabled state follows the model through its change listener. A successful send finishes the
 * activity at once, while load or send errors show a dialog whose closing finishes it.
 */
package io.seltatro.seltatro_client.file_sharing;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.seltatro.seltatro_client.file_sharing.utility.CompletionListener;

import java.util.ArrayList;

public class ShareActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private ShareActivityModel model;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);
        setTitle("Send to Seltatro");

        model = new ShareActivityModel();
        // onModelChanged dereferences sendButton, which is assigned further down but before
        // handleAction passes the intent's content to the model.
        model.setOnChangeListener(this::onModelChanged);

        RecyclerView roomListView = findViewById(R.id.roomListView);
        roomListView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        SearchView searchView = findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(this);

        roomListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        EditText messageView = findViewById(R.id.messageEdit);
        messageView.addTextChangedListener(new MessageEditWatcher());

        sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(this::onSendButtonClicked);
        sendButton.setEnabled(model.isSendButtonEnabled());

        Intent intent = getIntent();
        // Only send and send-multiple actions with a MIME type are handled; other intents leave
        // the model with nothing to share.
        if (intent != null)
            handleAction(intent);

        updateStatusBar();
        asyncLoadModelData();
    }

    private void updateStatusBar() {
        // getInsetsController exists only from API 30 (R), so older versions keep the theme's
        // status bar look.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return;

        Window window = getWindow();
        WindowInsetsController windowInsetsController =
                window.getInsetsController();
        if (windowInsetsController != null) {
            // Dark status bar icons on a light status bar background.
            int appearance = Color.luminance(window.getStatusBarColor()) > 0.5 ?
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0;
            windowInsetsController.setSystemBarsAppearance(appearance,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
    }

    private void asyncLoadModelData() {
        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // Both callbacks hide the spinner, but only success gives the list its adapter, so until
        // then the RecyclerView shows nothing.
        model.asyncLoadData(this, new CompletionListener() {
            @Override
            public void onComplete() {
                progressBar.setVisibility(View.GONE);
                ShareActivity.this.onModelDataLoaded();
            }

            @Override
            public void onError(Exception e) {
                progressBar.setVisibility(View.GONE);
                ShareActivity.this.onModelDataLoadError(e);
            }
        });
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Refreshes the status bar appearance whenever the new configuration carries any
        // night-mode bits, since the status bar color may change with the theme.
        if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) != 0)
            updateStatusBar();
        super.onConfigurationChanged(newConfig);
    }

    private void onModelDataLoaded() {
        RecyclerView roomListView = findViewById(R.id.roomListView);
        roomListView.setAdapter(new RoomListViewAdapter(model.getRoomListModel()));
    }

    private void onModelDataLoadError(Exception e) {
        showErrorAlert(e);
    }

    private void onModelChanged() {
        sendButton.setEnabled(model.isSendButtonEnabled());
    }

    private void onSendButtonClicked(View v) {
        try {
            // When sendData throws, finish is skipped and the activity stays open behind the error
            // dialog.
            model.sendData();
            finish();
        } catch (Exception e) {
            showErrorAlert(e);
        }
    }

    private void handleAction(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            handleSendAction(intent);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            handleSendMultipleAction(intent);
        }
    }

    private void handleSendAction(Intent intent) {
        String type = intent.getType();
        // Any text type, such as "text/plain", is read from EXTRA_TEXT, even if the intent also
        // carries a stream.
        if (type.startsWith("text/")) {
            handleSendText(intent);
        } else if (isFileMimeType(type)) {
            handleSendFile(intent);
        }
    }

    private void handleSendMultipleAction(Intent intent) {
        String type = intent.getType();
        // Multiple shares accept only file MIME types, so text types are dropped here.
        if (isFileMimeType(type))
            handleSendMultipleFiles(intent);
    }

    private void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null)
            model.setShareText(sharedText);
    }

    private void handleSendFile(Intent intent) {
        Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (fileUri != null) {
            model.addFileUri(fileUri);
        }
    }

    private void handleSendMultipleFiles(Intent intent) {
        ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (fileUris != null) {
            model.addFileUris(fileUris);
        }
    }

    private boolean isFileMimeType(String mimeType) {
        return mimeType.startsWith("image/") ||
                mimeType.startsWith("video/") ||
                mimeType.startsWith("audio/") ||
                mimeType.startsWith("application/") ||
                mimeType.equals("*/*");
    }

    private void showErrorAlert(Exception e) {
        // Closing the dialog finishes the activity. If the exception has no localized message,
        // MessageBox shows no dialog and the activity stays open.
        MessageBox.showError(this, e, this::finish);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling, since filtering
        // already happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters on every keystroke; the model trims and lowercases the text and rebuilds the
        // list.
        model.getRoomListModel().setFilter(newText);
        return false;
    }

    private class MessageEditWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Hands the complete text to the model after every edit, so the model always holds the
            // current message.
            model.setMessage(s.toString());
        }
    }
}
