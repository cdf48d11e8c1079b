// Stand-in for the Chartboost ad SDK's delegate, which the game subclasses.
package com.chartboost.sdk;

public class ChartboostDefaultDelegate {
    public boolean shouldRequestInterstitialsInFirstSession() {
        return true;
    }
}
