/*
 * Wraps a native object address so Java code can read the friend list and start game actions;
 * every method passes that address to a static native function. load builds a FriendsListData
 * snapshot from section 0 only, one Friend per row, together with the Facebook and loaded flags.
 * StartGameActivity calls release last, on the engine thread.
 */
package com.gardatra.shapejam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StartGameDelegate {

    private final long address;
    public StartGameDelegate(long address) {
        this.address = address;
    }

    /**
     * Reads the row count first, then fetches rows 0 to count-1 in order, so a count of 3 yields
     * friends from getUser indices 0, 1 and 2. A count of zero gives an empty list.
     */
    public FriendsListData load() {
        int count = getNumberOfRows(address, 0);
        boolean hasFacebook = hasFacebook(address);
        boolean isLoaded = isLoaded(address);

        List<FriendsListData.Friend> friends = new ArrayList<FriendsListData.Friend>();
        for (int i=0; i<count; i++) {
            friends.add(new FriendsListData.Friend(getUser(address, 0, i)));
        }
        return new FriendsListData(friends, hasFacebook, isLoaded);
    }

    public void release() {
        release(address);
    }

    public void playPracticeMode() {
        playPracticeMode(address);
    }
    public void playRandomOpponent() {
        playRandomOpponent(address);
    }
    public void play(int index) {
        play(address, index);
    }
    public void invite(int index) {
        invite(address, index);
    }
    public void connectToFacebook() { connectToFacebook(address); }

    private static native void release(long address);
    private static native int getNumberOfSections(long address);
    private static native int getNumberOfRows(long address, int section);
    private static native Map<String, String> getUser(long address, int section, int index);
    private static native List<Map<String, String>> getAllUsers(long address);
    private static native List<Map<String, String>> getFilteredUsers(long address, String name);
    private static native void playPracticeMode(long address);
    private static native void playRandomOpponent(long address);
    private static native void play(long address, int index);
    private static native void invite(long address, int index);
    private static native boolean isLoaded(long address);
    /**
     * Public so that ShapeJam can read the flag before it opens the activity.
     */
    public static native boolean hasFacebook(long address);
    private static native void connectToFacebook(long address);
}
