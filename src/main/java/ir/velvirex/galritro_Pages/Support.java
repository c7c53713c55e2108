/*
 * Shows the support chat from a single list, `messages`, which the adapter reads and three OkHttp
 * tasks change. The tasks run their requests on the thread pool and change the list only in
 * onPostExecute, on the main thread. getMessages starts GetMessagesAsync, which clears the list
 * and refills it through addOlderMessages. Scrolling up near the top starts LoadMoreMessagesAsync,
 * which adds rows at the front. A successful SendMessageAsync calls getMessages again, and so does
 * the broadcast receiver. Each change to the list is followed by a matching adapter notify call,
 * because the RecyclerView reads `messages` directly.
 */
package ir.velvirex.galritro_Pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_GUI.RecyclerView.ChatRecyclerView;
import ir.velvirex.galritro_Model.Message;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The support chat. The server sends messages newest first; the list keeps them oldest first,
 * stacked from the bottom, and loads older pages ("?startId=<oldest id shown>") when scrolled up.
 * A push for the chat arrives as the "update_messages" broadcast while this screen is on top
 * (the push service checks for "Support" in the class name) and reloads the newest page.
 */
public class Support extends AppCompatActivity implements View.OnClickListener {
    TextView back, send, chatEmpty;
    EditText txtMessage;
    ChatRecyclerView chatList;
    LinearLayout LoadingProgress, Error;
    CardView tryAgain;
    /**
     * Index 0 is the oldest message shown, so messages.get(0).id is the startId for the next older
     * page.
     */
    ArrayList<Message> messages = new ArrayList<>();
    MessageAdapter messageAdapter;
    LinearLayoutManager layoutManager;
    /**
     * Starts false and is set only from a response's "hasMore", so no older page is requested
     * before the first page has arrived.
     */
    boolean hasMore = false;
    // The startId of the last older-page request, so each page is asked for once.
    int loadMoreStartId = -1;

    /**
     * Goes through getMessages, so a push that arrives while offline with messages already shown
     * changes nothing.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getMessages();
        }
    };

    private void findView() {
        back = findViewById(R.id.back);
        send = findViewById(R.id.send);
        chatEmpty = findViewById(R.id.chat_empty);
        txtMessage = findViewById(R.id.txtMessage);
        chatList = findViewById(R.id.chat_list);
        LoadingProgress = findViewById(R.id.LoadingProgress);
        Error = findViewById(R.id._Linear_Error);
        tryAgain = findViewById(R.id.tryAgain);
    }

    private void initValue() {
        txtMessage.setTypeface(Operations.sans);
        send.setTypeface(Operations.sans_medium);
        chatEmpty.setTypeface(Operations.sans);
        back.setOnClickListener(this);
        send.setOnClickListener(this);
        tryAgain.setOnClickListener(this);

        layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation pinned to the bottom of the screen.
        layoutManager.setStackFromEnd(true);
        messageAdapter = new MessageAdapter();
        chatList.setLayoutManager(layoutManager);
        chatList.setAdapter(messageAdapter);
        chatList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // onScrolled fires many times during one upward drag (dy < 0), so the id check
                // allows one request per oldest id. Example: the oldest id shown is 120, so
                // loadMoreStartId becomes 120. Later scrolls do nothing until a page arrives with
                // an older first row. After a failure the same id is not requested again until a
                // full reload resets the field to -1.
                if (dy < 0 && hasMore && layoutManager.findFirstVisibleItemPosition() < 5 && messages.get(0).id != loadMoreStartId) {
                    // Must be set before the task starts, because its onPreExecute reads this
                    // field to build the URL.
                    loadMoreStartId = messages.get(0).id;
                    new LoadMoreMessagesAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Operations.setStatusBarColored(this);
        setContentView(R.layout.support);
        findView();
        initValue();
        // The receiver is registered in onResume, so this first load does not depend on it.
        getMessages();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means refreshes arrive only while
        // the screen is visible. The two calls must stay paired, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        registerReceiver(broadcastReceiver, new IntentFilter("update_messages"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        // The system back key goes through the back button's handler, so it gets the same reverse
        // transition.
        back.callOnClick();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
                break;
            case R.id.tryAgain:
                getMessages();
                break;
            case R.id.send:
                // Trimmed first, so a whitespace-only entry is ignored and nothing is sent.
                String text = txtMessage.getText().toString().trim();
                if (text.isEmpty())
                    break;
                // Offline, the text stays in the field and only the dialog is shown.
                if (Connectivity.isConnected(this))
                    new SendMessageAsync(text).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                else
                    Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), this);
                break;
        }
    }

    private void getMessages() {
        // When offline with messages already shown, nothing happens. When offline with an empty
        // list, the error view with its retry card replaces the loading view.
        if (Connectivity.isConnected(this))
            new GetMessagesAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        else if (messages.isEmpty())
            showError();
    }

    private void showError() {
        LoadingProgress.setVisibility(View.GONE);
        Error.setVisibility(View.VISIBLE);
    }

    /**
     * Reads "hasMore" (required) and puts the newest-first "items" before the messages shown, so
     * the list stays oldest first. Returns how many were added.
     */
    private int addOlderMessages(JSONObject jsonObject) throws Exception {
        // getBoolean throws when "hasMore" is missing. The caller's catch handles it before any
        // item is added.
        hasMore = jsonObject.getBoolean("hasMore");
        int count = 0;
        // isNull is true both for a missing key and for JSON null, and either way the returned
        // count stays 0.
        if (!jsonObject.isNull("items")) {
            JSONArray items = jsonObject.getJSONArray("items");
            // count is also the loop index, so after the loop it equals items.length().
            for (count = 0; count < items.length(); count++) {
                JSONObject item = items.getJSONObject(count);
                Message message = new Message();
                // Only "id" is required, and getInt throws without it. The other fields fall back
                // to an empty string, false or 0.
                message.id = item.getInt("id");
                message.text = item.optString("text");
                message.name = item.optString("name");
                message.createDate = item.optString("createDate");
                message.fromCurrentUser = item.optBoolean("fromCurrentUser");
                message.status = item.optInt("status");
                // Inserting each item at 0 reverses the server's order. Items [30, 29, 28] become
                // 28, 29, 30 at the front, ahead of the rows already there.
                messages.add(0, message);
            }
        }
        return count;
    }

    /**
     * Loads the newest page and replaces the list; the full-screen loading and error views are
     * used only while nothing is shown yet.
     */
    private class GetMessagesAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            httpBase = new HttpBase();
            // The plain messages URL returns the newest page. LoadMoreMessagesAsync appends a
            // startId to the same base.
            request = new Request.Builder().url(httpBase.apiGetMessages).get().build();
            // With messages already shown, a reload runs silently behind the list.
            if (messages.isEmpty()) {
                LoadingProgress.setVisibility(View.VISIBLE);
                Error.setVisibility(View.GONE);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // The response is kept in a field so onPostExecute can check isSuccessful.
                // string() reads the body here, off the main thread, because it does I/O.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful())
                    return response.body().string();
            } catch (Exception e) {
            }
            // Any network or read failure ends up here as null.
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                if (response != null && response.isSuccessful() && o != null) {
                    messages.clear();
                    // Resetting the field lets the new list page again from its oldest id, even if
                    // that id was requested before.
                    loadMoreStartId = -1;
                    addOlderMessages(new JSONObject(o.toString()));
                    // The whole list was replaced, so a full refresh is needed rather than a
                    // ranged one.
                    messageAdapter.notifyDataSetChanged();
                    // The last index holds the newest message, so the chat opens at the bottom.
                    if (!messages.isEmpty())
                        chatList.scrollToPosition(messages.size() - 1);
                    chatEmpty.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
                    LoadingProgress.setVisibility(View.GONE);
                    Error.setVisibility(View.GONE);
                } else if (messages.isEmpty()) {
                    showError();
                }
            } catch (Exception e) {
                // A failed refresh leaves a non-empty list as it was, with no message to the user.
                if (messages.isEmpty())
                    showError();
            }
        }
    }

    /**
     * Puts the next older page above the messages shown. Failures are silent.
     */
    private class LoadMoreMessagesAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            httpBase = new HttpBase();
            // The startId is appended directly to the messages URL. For example, 120 is added to
            // the end of the base string.
            request = new Request.Builder().url(httpBase.apiGetMessages + loadMoreStartId).get().build();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful())
                    return response.body().string();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                // Only the added rows are inserted at the top, and a count of 0 changes nothing.
                // hasMore is updated either way.
                if (response != null && response.isSuccessful() && o != null)
                    messageAdapter.notifyItemRangeInserted(0, addOlderMessages(new JSONObject(o.toString())));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Posts {"text": …}; on success the field is cleared and the newest page reloaded.
     */
    private class SendMessageAsync extends AsyncTask {
        String text;
        HttpBase httpBase;
        Request request;
        Response response;

        SendMessageAsync(String text) {
            this.text = text;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled until the post finishes, so a second tap cannot post the same text twice.
            send.setEnabled(false);
            try {
                httpBase = new HttpBase();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("text", text);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                request = new Request.Builder().url(httpBase.apiSendMessage).post(requestBody).build();
            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful())
                    return response.body().string();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Re-enabled on both success and failure.
            send.setEnabled(true);
            if (response != null && response.isSuccessful() && o != null) {
                // Cleared only on success, so a failed message stays in the field and can be sent
                // again.
                txtMessage.setText("");
                // Reloads the newest page so the sent message appears as the server stored it.
                getMessages();
            } else {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), Support.this);
            }
        }
    }

    /**
     * The user's messages sit on the start side (right in RTL) with a tick for sent and two for
     * read; support's sit on the other side with the sender's name.
     */
    public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating with the parent but not attaching it gives the row its layout parameters;
            // RecyclerView attaches the row itself.
            return new MyViewHolder(LayoutInflater.from(Support.this).inflate(R.layout.row_message_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            Message message = messages.get(position);
            holder.text.setText(Operations.ReplaceNumEnToFa(message.text));
            String date = Operations.ReplaceNumEnToFa(message.createDate);
            if (message.fromCurrentUser) {
                // The user's own bubbles use START, and support's use END.
                holder.parent.setGravity(Gravity.START);
                holder.bubble.setBackgroundColor(getResources().getColor(R.color.light_green));
                // Status 2 shows two ticks. Any other value, including 0 when "status" was
                // missing, shows one.
                holder.info.setText(date + (message.status == 2 ? "  ✓✓" : "  ✓"));
            } else {
                holder.parent.setGravity(Gravity.END);
                holder.bubble.setBackgroundColor(getResources().getColor(R.color.white));
                holder.info.setText(message.name + "  " + date);
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout parent, bubble;
            TextView text, info;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                parent = itemView.findViewById(R.id.parent);
                bubble = itemView.findViewById(R.id.bubble);
                text = itemView.findViewById(R.id.text);
                info = itemView.findViewById(R.id.info);
                // Typefaces are set once per holder, not on every bind.
                text.setTypeface(Operations.sans);
                info.setTypeface(Operations.sans);
            }
        }
    }
}
