// Stand-in for com.github.jenly1314:viewfinderview (not served on Maven Central): zxing-lite only
// looks it up in the scan layout, so it is a plain view that draws nothing.
package com.king.view.viewfinderview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {
    public ViewfinderView(Context context, AttributeSet attrs) { super(context, attrs); }
}
