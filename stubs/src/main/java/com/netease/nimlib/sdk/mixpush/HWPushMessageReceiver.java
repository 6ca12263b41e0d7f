// Stand-in for the NetEase IM SDK's mixed push (com.netease.nimlib.sdk.mixpush): the app's base for the Huawei receiver.
package com.netease.nimlib.sdk.mixpush;

import com.huawei.hms.support.api.push.PushReceiver;

public class HWPushMessageReceiver extends PushReceiver {
}
