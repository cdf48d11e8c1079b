/*
 * Runs the start-game screen: a list whose first rows are fixed actions and whose other rows are
 * friends, all supplied by a StartGameDelegate wrapping the native address from the intent. The
 * list first shows the friends cached from the last visit, then loads fresh data on the engine
 * thread and applies it on the UI thread. While the screen exists it is published in active, so
 * native code can push updates through updateFriendsList and ShapeJam.showDialog can show dialogs
 * over it. On destroy the delegate is released on the engine thread.
 */
package com.gardatra.shapejam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;

import java.util.Collections;
import java.util.List;

public class StartGameActivity extends Activity {

    /**
     * volatile because it is written on the UI thread and read from other threads by
     * updateFriendsList and ShapeJam.showDialog.
     */
    public static volatile StartGameActivity active = null;

    private StartGameDelegate delegate;
    private FriendsListAdapter adapter;
    /**
     * Static, so the last loaded list survives between visits to this screen; it is only written
     * on the UI thread.
     */
    private static List<FriendsListData.Friend> cachedFriendList = Collections.emptyList();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start_game);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        final long delegateAddress = bundle.getLong("delegate");
        boolean hasFacebook = bundle.getBoolean("hasFacebook");

        delegate = new StartGameDelegate(delegateAddress);
        // The adapter is marked as loaded only when the cache already holds friends.
        adapter = new FriendsListAdapter(new FriendsListData(cachedFriendList, hasFacebook, !cachedFriendList.isEmpty()), this);

        // Store the reference so that the native code can get access to the dialog to update the table
        active = this;

        ListView listview = findViewById(R.id.friends_list);
        initialize(listview);
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so later native updates and dialogs no longer target this screen.
        active = null;
        // Released on the engine's thread, after a load that is still queued or running there
        ShapeJam.instance.runOnNativeThread(new Runnable() {
            @Override
            public void run() {
                delegate.release();
            }
        });
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    private void initialize(ListView listview) {

        // The load itself runs on the engine thread; only the result is handed to the UI thread,
        // which owns cachedFriendList and the adapter.
        ShapeJam.instance.runOnNativeThread(new Runnable() {
            @Override
            public void run() {
                final FriendsListData newData = delegate.load();
                runOnUiThread(new Runnable() {
                    public void run() {
                        cachedFriendList = newData.friends;
                        adapter.updateData(newData);
                    }
                });
            }
        });

        listview.setAdapter(adapter);

        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView listview, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView listview, int scrollState) {
                // SCROLL_STATE_IDLE=0, SCROLL_STATE_TOUCH_SCROLL=1, SCROLL_STATE_FLING=2
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    adapter.isScrolling = true;
                } else {
                    // Refresh the rows once the fling has stopped
                    adapter.isScrolling = false;
                    adapter.notifyDataSetChanged();
                }

            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Action rows are 0 for practice, 1 for a random opponent and 2 for connecting;
                // the two games close the screen, while connecting keeps it open.
                if (position < adapter.getNumActions()) {
                    if (position == 0) {
                        delegate.playPracticeMode();
                        finish();
                    }
                    if (position == 1) {
                        delegate.playRandomOpponent();
                        finish();
                    }
                    if (position == 2) {
                        delegate.connectToFacebook();
                    }
                } else {
                    // See if we can 'play' or need to 'invite'
                    final FriendsListData.Friend friend = adapter.getItem(position);
                    // Friend indices skip the action rows, e.g. with 3 actions the row at position
                    // 5 is friend 2.
                    final int index = position - adapter.getNumActions();
                    // Playing against a friend marked playsToledo closes the screen; an invite
                    // leaves it open.
                    if (friend.playsToledo) {
                        delegate.play(index);
                        finish();
                    } else {
                        delegate.invite(index);
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called from native code. The load runs on the calling thread and only the adapter update is
     * posted. Nothing happens when the screen is not open.
     */
    public static void updateFriendsList() {
        Log.d("ShapeJam", "updateFriendsList: active = " + active);
        // Read once into a local, so an onDestroy that clears active mid-way cannot cause a null
        // dereference here.
        final StartGameActivity activity = active;
        if (activity != null) {
            final FriendsListData newData = activity.delegate.load();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cachedFriendList = newData.friends;
                    activity.adapter.updateData(newData);
                }
            });
        }
    }

}
