// Stand-in for Tencent MTA (com.tencent.stat): when events are sent.
package com.tencent.stat;

public enum StatReportStrategy {
    INSTANT
}
