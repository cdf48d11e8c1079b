// Stand-in for the Facebook SDK's profile picture view: it shows a blank grey picture and keeps the
// id it is given; no picture is fetched.
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class ForkedProfilePictureView extends View {
    private String profileId;

    public ForkedProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setProfileId(String profileId, boolean isScrolling) {
        this.profileId = profileId;
    }
}
