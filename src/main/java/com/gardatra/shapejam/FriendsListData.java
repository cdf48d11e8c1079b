/*
 * Holds the friend list and the Facebook-connected and loaded flags that the adapter lays its rows
 * out from; each Friend is read from a map of strings.
 */
package com.gardatra.shapejam;

import java.util.List;
import java.util.Map;

//  Wrapper object for the values stored in the friends Hashmap

public class FriendsListData {
    public static class Friend {
        public final boolean playsToledo;
        public final String name;
        public final String facebookId;
        public Friend(Map<String, String> dict) {
            // Only the string "true", in any letter case, gives true; a missing key gives false.
            playsToledo = Boolean.valueOf(dict.get("playsToledo"));
            name = dict.get("name");
            // A missing id becomes an empty string.
            facebookId = dict.get("facebookId") == null ? "" : dict.get("facebookId");
        }
        /**
         * Builds the Graph API picture URL for this id at the given size.
         */
        public String getProfilePicUrl(int width, int height) {
            return "http://graph.facebook.com/" + facebookId + "/picture?width=" + String.valueOf(width) + "&height=" + String.valueOf(height);
        }
        public String getProfilePicUrl() {
            return getProfilePicUrl(64,64);
        }
    }

    public final List<Friend> friends;
    public final boolean hasFacebook;
    public final boolean isLoaded;

    public FriendsListData(List<Friend> friends, boolean hasFacebook, boolean isLoaded) {
        this.friends = friends;
        this.hasFacebook = hasFacebook;
        this.isLoaded = isLoaded;
    }
}
