// Stand-in for the NetEase IM SDK's mixed push (com.netease.nimlib.sdk.mixpush): the app's base for the Xiaomi receiver.
package com.netease.nimlib.sdk.mixpush;

import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class MiPushMessageReceiver extends PushMessageReceiver {
}
