package com.norronex.leyserkids.faceCamera.extensions

import android.view.View
import android.view.ViewGroup

/**
 * React Native lays out only the views it manages; children that a native view adds later (such as the
 * PreviewView's surface) are measured and laid out here, to the parent's size, as they are added.
 */
fun ViewGroup.installHierarchyFitter() {
    setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(parent: View?, child: View?) {
            parent ?: return
            parent.measure(
                View.MeasureSpec.makeMeasureSpec(parent.measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(parent.measuredHeight, View.MeasureSpec.EXACTLY)
            )
            parent.layout(0, 0, parent.measuredWidth, parent.measuredHeight)
        }

        override fun onChildViewRemoved(parent: View?, child: View?) = Unit
    })
}
