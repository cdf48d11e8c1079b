/*
 * Fills a list view with a few fixed action rows followed by one row per friend from a
 * FriendsListData snapshot. setData works out how many action rows come first, and
 * getItemViewType, getCount and getItem all shift positions by that count. updateData swaps in a
 * new snapshot and tells the list to redraw. getView inflates one of three layouts by view type,
 * then fills friend rows and action rows; the loading row is shown just as it is inflated.
 */
package com.gardatra.shapejam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.widget.ForkedProfilePictureView;

public class FriendsListAdapter extends BaseAdapter {
    private FriendsListData data;
    private final LayoutInflater mInflater;
    private int numActions;
    /**
     * Indexed by view type: 0 is a friend row, 1 an action row, 2 the loading row.
     */
    private final int[] resources = {R.layout.friends_row, R.layout.action_row, R.layout.loading_row};

    protected boolean isScrolling = false;

    public FriendsListAdapter(FriendsListData d, Context ctx) {
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setData(d);
    }

    @Override
    public int getViewTypeCount() {
        return resources.length;
    }

    public void updateData(FriendsListData d) {
        setData(d);
        notifyDataSetChanged();
    }

    private void setData(FriendsListData d) {
        data = d;
        // Facebook connected and loaded drops the Find Friends slot, leaving Practice and Random;
        // any other case keeps three leading rows.
        numActions = (data.hasFacebook && data.isLoaded) ? 2 : 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: hasFacebook true and isLoaded false give numActions 3, so positions 0 and 1 are
        // action rows, 2 is the loading row and 3 onward are friends. Without Facebook, position 2
        // is the Find Friends action row.
        return (position >= numActions) ? 0 : ((position == 2 && data.hasFacebook && !data.isLoaded) ? 2 : 1);
    }

    @Override
    public int getCount() {
        return numActions + data.friends.size();
    }

    @Override
    public FriendsListData.Friend getItem(int position) {
        // Valid only for friend rows: with three actions, position 3 is friends.get(0).
        return data.friends.get(position - numActions);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        final int resource = resources[type];
        View row = convertView;
        // The list only hands back a recycled row of the same view type, so inflating is needed
        // only when none is given.
        if (row == null) {
            row = mInflater.inflate(resource, parent, false);
        }

        if (type == 0) {
            // A friend row
            final FriendsListData.Friend user = getItem(position);
            final boolean playsToledo = user.playsToledo;

            final TextView friendName = row.findViewById(R.id.friend_name);
            final TextView friendAction = row.findViewById(R.id.friend_action);
            final ForkedProfilePictureView profileImage = row.findViewById(R.id.profile_image);

            profileImage.setProfileId(user.facebookId,isScrolling);

            friendName.setText(user.name);
            friendAction.setText(playsToledo ? "PLAY" : "INVITE");
        }
        else if (type == 1) {
            final ImageView image = row.findViewById(R.id.profile_image);
            final TextView title = row.findViewById(R.id.title);
            final TextView subtitle = row.findViewById(R.id.subtitle);
            // Each action position sets its own title, subtitle and icon.
            if (position == 0) {
                title.setText("Practice Mode");
                subtitle.setText("Hone your Shape Jam skills");
                image.setImageResource(R.drawable.pencil_icon);
            }
            if (position == 1) {
                title.setText("Random Opponent");
                subtitle.setText("Let us find an opponent for you");
                image.setImageResource(R.drawable.question_mark_icon);
            }
            if (position == 2) {
                title.setText("Find Friends");
                subtitle.setText("Connect with Facebook");
                image.setImageResource(R.drawable.com_facebook_icon);
            }
        }
        return row;
    }

    public int getNumActions () {
        return this.numActions;
    }
}
