// Stand-in for the PlayHaven ad SDK's view, of which the game uses the dismiss types.
package com.playhaven.android.view;

public class PlayHavenView {
    public enum DismissType { NoThanks, BackButton }
}
