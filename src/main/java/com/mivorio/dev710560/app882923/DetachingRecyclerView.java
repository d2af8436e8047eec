package com.mivorio.dev710560.app882923;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that drops its adapter when it is detached from the window.
 * The existing views are removed and recycled at the same time, so no views or
 * view holders are held on to after detaching.
 */
public class DetachingRecyclerView extends RecyclerView {

	/**
	 * @param context The context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defStyle An attribute in the current theme that contains a
	 *        reference to a style resource that supplies default values for the
	 *        view. Can be 0 to not look for defaults.
	 */
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DetachingRecyclerView(final Context context) {
		super(context);
	}

	@Override
	public void onDetachedFromWindow() {
		// The superclass detach runs first. The adapter is dropped after that, so if this view is
		// attached again it has no adapter until one is set again.
		super.onDetachedFromWindow();
		// Remove the adapter and remove and recycle the existing views as well.
		swapAdapter(null, true);
	}
}
