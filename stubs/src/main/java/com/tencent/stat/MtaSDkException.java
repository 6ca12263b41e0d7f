// Stand-in for Tencent MTA (com.tencent.stat): the failure of starting the statistics service.
package com.tencent.stat;

public class MtaSDkException extends Exception {
}
