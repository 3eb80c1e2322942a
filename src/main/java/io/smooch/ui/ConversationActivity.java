/*
 * Shows the shared conversation from Smooch.getConversation as one text line per message in a
 * plain ArrayAdapter. refresh rebuilds the whole list after every local action and every delegate
 * event it handles. Because refresh adds lines in list order, adapter position i is always message
 * i, and the click handler depends on that. onResume and onPause pair up delegate registration and
 * polling. When no conversation exists, onCreate closes the screen, and the null checks in the
 * lifecycle methods cover that case.
 */
package io.smooch.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import io.pridaza.android.R;
import io.smooch.core.CardSummary;
import io.smooch.core.Conversation;
import io.smooch.core.InitializationStatus;
import io.smooch.core.Message;
import io.smooch.core.MessageAction;
import io.smooch.core.MessageUploadStatus;
import io.smooch.core.PaymentStatus;
import io.smooch.core.Smooch;
import io.smooch.core.SmoochConnectionStatus;
import io.smooch.core.util.StringUtils;

import java.util.List;

/**
 * The conversation's messages, a box and a send button. While shown it is the conversation's
 * secondary delegate: it syncs and marks all read on resume, then syncs every Poll-Interval until
 * paused; it marks new replies read and redraws on every message event. Tapping a failed message
 * retries it.
 */
public class ConversationActivity extends Activity implements Conversation.Delegate {

    private Conversation conversation;
    private ArrayAdapter<String> adapter;

    /**
     * A context that is not an activity has no task to add the screen to, so the flag asks for a
     * new one.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, ConversationActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smooch_activity_conversation);

        // With no conversation the screen closes at once, and the return skips building the views'
        // listeners.
        conversation = Smooch.getConversation();
        if (conversation == null) {
            finish();
            return;
        }

        // Holds one label per message, built by label.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.smooch_messages);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Message message = conversation.getMessages().get(position);
                // Only failed messages react to a tap; a tap on any other message does nothing.
                if (message.getUploadStatus() == MessageUploadStatus.Failed) {
                    conversation.retryMessage(message);
                    // Redraws immediately so the retried message's new state shows without waiting
                    // for an event.
                    refresh();
                }
            }
        });

        final EditText input = (EditText) findViewById(R.id.smooch_input);
        findViewById(R.id.smooch_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString();
                // Whitespace-only text is ignored and left in the box. Any other text is sent
                // untrimmed, so "  hi " goes out as typed.
                if (!text.trim().isEmpty()) {
                    conversation.sendMessage(new Message(text));
                    input.setText("");
                    refresh();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (conversation != null) {
            // The delegate is registered before sync so that events caused by that sync reach this
            // screen.
            conversation.setSecondaryDelegate(this);
            conversation.markAllRead();
            // Polling runs only while the screen is in front; onPause turns it off again.
            Smooch.getSmoochService().setPolling(true);
            conversation.sync();
            refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (conversation != null) {
            // Clearing the delegate stops events from reaching a paused screen, which would
            // otherwise keep redrawing.
            conversation.setSecondaryDelegate(null);
            Smooch.getSmoochService().setPolling(false);
        }
    }

    /**
     * Rebuilds every row from scratch, trading speed for rows that always match the message list's
     * order.
     */
    private void refresh() {
        adapter.clear();
        for (Message message : conversation.getMessages()) {
            adapter.add(label(message));
        }
    }

    private String label(Message message) {
        // A message with a non-empty media URL shows the image label instead of its text.
        String text = StringUtils.isEmpty(message.getMediaUrl()) ? message.getText() : getString(R.string.smooch_image);
        String line;

        // The user's own messages get a second line with the send state.
        if (message.isFromCurrentUser()) {
            line = getString(R.string.smooch_line, getString(R.string.smooch_you), text);
            MessageUploadStatus status = message.getUploadStatus();
            // Failed and Sent have their own labels. Every other status, null included, shows the
            // sending label.
            line += "\n" + getString(status == MessageUploadStatus.Failed ? R.string.smooch_failed
                    : status == MessageUploadStatus.Sent ? R.string.smooch_sent : R.string.smooch_sending);
        } else {
            // A null or empty name falls back to the operator label.
            String name = StringUtils.isEmpty(message.getName()) ? getString(R.string.smooch_operator) : message.getName();
            line = getString(R.string.smooch_line, name, text);
        }
        return line;
    }

    @Override
    public void onMessagesReceived(Conversation conversation, List<Message> messages) {
        // Arriving messages are marked read at once because the screen is already showing them.
        conversation.markAllRead();
        refresh();
    }

    @Override
    public void onMessageStatusChanged(Message message, MessageUploadStatus uploadStatus) {
        // Row text includes the send state, so any status change redraws all rows.
        refresh();
    }

    /**
     * The screen shows nothing for unread counts, typing, payments, connection, initialization or
     * card summaries, so these handlers do nothing.
     */
    @Override
    public void onUnreadCountChanged(Conversation conversation, int unreadCount) {
    }

    @Override
    public void onTypingStarted() {
    }

    @Override
    public void onTypingStopped() {
    }

    @Override
    public void onPaymentStatus(MessageAction messageAction, PaymentStatus paymentStatus) {
    }

    @Override
    public void onConnectionStatus(SmoochConnectionStatus status) {
    }

    @Override
    public boolean shouldPerformAction(MessageAction messageAction) {
        return true;
    }

    @Override
    public void onInitialization(InitializationStatus initialization) {
    }

    @Override
    public void onCardSummary(CardSummary cardSummary) {
    }
}
