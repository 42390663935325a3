// Stand-in for the DragPhotoView library's view: a plain ImageView.
package com.wingsofts.dragphotoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DragPhotoView extends ImageView {
    public DragPhotoView(Context context) {
        super(context);
    }

    public DragPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
