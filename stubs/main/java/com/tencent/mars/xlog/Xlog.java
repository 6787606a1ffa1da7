// Stand-in for Tencent Mars' Xlog (not served, and it needs a native library that loads only on
// a device): the log implementation util/Log hands to mars' Log.
package com.tencent.mars.xlog;

public class Xlog {
}
