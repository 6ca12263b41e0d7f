// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk): the receiver of the push broadcasts.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Hands each broadcast to a callback. RECEIVE_MESSAGE: a MiPushMessage in the extra "key_message" goes
 * to onReceivePassThroughMessage, or onNotificationMessageClicked with the boolean extra "notified";
 * a MiPushCommandMessage in "key_command" goes to onReceiveRegisterResult for "register", else to
 * onCommandResult. MESSAGE_ARRIVED: onNotificationMessageArrived. ERROR: onCommandResult.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    public static final String ACTION_ERROR = "com.xiaomi.mipush.ERROR";
    public static final String KEY_MESSAGE = "key_message";
    public static final String KEY_COMMAND = "key_command";

    /**
     * Here every callback runs directly inside onReceive, on the thread that delivers the
     * broadcast. The SDK instead passes the intent to its own service and calls these methods off
     * the main thread.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Serializable message = intent.getSerializableExtra(KEY_MESSAGE);
        Serializable command = intent.getSerializableExtra(KEY_COMMAND);
        if (message instanceof MiPushMessage) {
            if (ACTION_MESSAGE_ARRIVED.equals(action)) {
                onNotificationMessageArrived(context, (MiPushMessage) message);
            } else if (ACTION_RECEIVE_MESSAGE.equals(action)) {
                // In this stub a click is marked by the intent extra "notified". The SDK's
                // MiPushMessage carries that flag itself, through isNotified().
                if (intent.getBooleanExtra("notified", false)) {
                    onNotificationMessageClicked(context, (MiPushMessage) message);
                } else {
                    onReceivePassThroughMessage(context, (MiPushMessage) message);
                }
            }
        } else if (command instanceof MiPushCommandMessage) {
            MiPushCommandMessage commandMessage = (MiPushCommandMessage) command;
            if (ACTION_RECEIVE_MESSAGE.equals(action) && "register".equals(commandMessage.getCommand())) {
                onReceiveRegisterResult(context, commandMessage);
            } else if (ACTION_RECEIVE_MESSAGE.equals(action) || ACTION_ERROR.equals(action)) {
                onCommandResult(context, commandMessage);
            }
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
