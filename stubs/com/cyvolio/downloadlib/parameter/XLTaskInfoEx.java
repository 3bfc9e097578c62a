// Stand-in for the download engine's extended task info holder; the native engine is not served
// here. Nothing in the app reads its members.
package com.cyvolio.downloadlib.parameter;

public class XLTaskInfoEx {
}
