/*
 * Forwards the text of posted notifications to WifiSendService. When the system delivers a
 * notification-state event carrying a Notification with at least one text entry,
 * onAccessibilityEvent builds a service intent and starts the service. The intent carries the
 * posting package's name, the marker "NOTIF", the first text entry and an icon bitmap.
 * onServiceConnected limits the events the system sends to notification-state changes, so the type
 * check in onAccessibilityEvent is a second guard.
 */
package com.melvomex.callnotifier;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BBAccessibilityService extends AccessibilityService {
    private static final String TAG = "BBAccessibilityService";
    private final AccessibilityServiceInfo info = new AccessibilityServiceInfo();

    public void onAccessibilityEvent(final AccessibilityEvent event) {
        if(event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            // The package name goes into the NUMBER extra, the same slot CallReceiver fills with a
            // phone number.
            String sourcePackageName = (String) event.getPackageName();
            Parcelable parcelable = event.getParcelableData();

            if (parcelable instanceof Notification) {
                List<CharSequence> messages = event.getText();
                Notification notif = (Notification) parcelable;
                // Events with no text are dropped; only the first entry is sent, and any further
                // entries are ignored.
                if(messages.size()>0) {
                    final String notificationMsg = messages.get(0).toString();
                    Intent servIntent = new Intent(getApplicationContext(), WifiSendService.class);
                    servIntent.putExtra("NUMBER", sourcePackageName);
                    servIntent.putExtra("CALL_TYPE", "NOTIF");
                    servIntent.putExtra("DATA", notificationMsg);
                    boolean isResIcon = false;
                    // Without a large icon, the small icon's resource id is resolved in the
                    // posting app's own resources, since the id only has meaning there; any
                    // failure, such as a missing package or resource, leaves icon null.
                    if(notif.largeIcon==null) {
                        Drawable icon = null;
                        try {
                            Context remotePackageContext = getApplicationContext().createPackageContext(sourcePackageName, 0);
                            icon = remotePackageContext.getResources().getDrawable(notif.icon);
                        } catch (Exception e) {
                        }
                        // Only a bitmap drawable can be put in the intent; any other drawable type
                        // ends up as a null ICON.
                        if (icon instanceof BitmapDrawable) {
                            servIntent.putExtra("ICON", ((BitmapDrawable) icon).getBitmap());
                            isResIcon = true;
                        } else {
                            servIntent.putExtra("ICON", (Bitmap)null);
                        }
                    } else {
                        servIntent.putExtra("ICON", notif.largeIcon);
                    }
                    // IS_RES_ICON is true only when the small resource icon was sent; a large icon
                    // or a missing icon both leave it false.
                    servIntent.putExtra("IS_RES_ICON", isResIcon);
                    servIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startService(servIntent);
                }
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        setServiceInfo(info);
    }

    @Override
    public void onInterrupt() {
    }
}
