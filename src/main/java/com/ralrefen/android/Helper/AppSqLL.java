/*
 * LinearLayout that measures itself as a square sized by its width.
 */
package com.ralrefen.android.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AppSqLL extends LinearLayout {
    public AppSqLL(Context context) {
        super(context);
    }

    public AppSqLL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppSqLL(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
    }

    public AppSqLL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Both specs are the width spec, so height is measured under the width's constraints: an
        // EXACTLY 300px width gives a 300×300 layout, and the height spec passed in is ignored.
        super.onMeasure(widthMeasureSpec,widthMeasureSpec);
    }
}
