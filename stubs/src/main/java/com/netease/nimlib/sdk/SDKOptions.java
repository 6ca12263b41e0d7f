// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the init options (the stand-in needs none; null is fine too).
package com.netease.nimlib.sdk;

public class SDKOptions {
}
