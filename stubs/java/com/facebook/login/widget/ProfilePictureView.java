// Stand-in for the Facebook Android SDK's ProfilePictureView: the app only borrows its TAG as a log tag.
package com.facebook.login.widget;

public class ProfilePictureView {

    public static final String TAG = ProfilePictureView.class.getSimpleName();
}
