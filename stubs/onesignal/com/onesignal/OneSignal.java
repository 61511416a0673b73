/*
 * Stand-in for the push-notification SDK, which no package registry serves: only the members
 * that br.com.quarador.comum.plugins.PushNotification uses. It keeps what it is given and
 * delivers nothing by itself.
 */
package com.onesignal;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class OneSignal {

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public enum LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    /** The tags sent and not deleted, by key. */
    public static final Map<String, String> tags = new LinkedHashMap<String, String>();
    /** The handlers of the last init(). */
    public static NotificationReceivedHandler notificationReceivedHandler;
    public static NotificationOpenedHandler notificationOpenedHandler;
    public static OSInFocusDisplayOption inFocusDisplayOption;
    public static LOG_LEVEL logLevel, visualLogLevel;

    /**
     * The context is ignored and nothing starts here, whereas in the SDK the builder's init starts
     * the service for the app.
     */
    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void setLogLevel(LOG_LEVEL logcat, LOG_LEVEL visual) {
        logLevel = logcat;
        visualLogLevel = visual;
    }

    /**
     * Tags only go into the local map; the SDK sends them to its service for this device.
     */
    public static void sendTag(String key, String value) {
        tags.put(key, value);
    }

    public static void deleteTag(String key) {
        tags.remove(key);
    }

    public static class Builder {
        private NotificationReceivedHandler receivedHandler;
        private NotificationOpenedHandler openedHandler;
        private OSInFocusDisplayOption displayOption;

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public void init() {
            notificationReceivedHandler = receivedHandler;
            notificationOpenedHandler = openedHandler;
            inFocusDisplayOption = displayOption;
        }
    }
}
