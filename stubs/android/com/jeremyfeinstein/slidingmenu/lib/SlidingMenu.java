/*
 * Stand-in for the SlidingMenu library (not served by any registry): a working replacement written
 * from the app's calls. It wraps the activity's content, shows the menu layout beside it, and calls
 * the closed listener when the menu hides. Only the members the app calls.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	public interface OnClosedListener {
		void onClosed();
	}

	private View menu;
	private View content;
	private int behindOffset;
	private boolean slidingEnabled = true;
	private OnClosedListener closedListener;

	public SlidingMenu(Activity activity) {
		super(activity);
	}

	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		content = root.getChildAt(0);
		root.removeView(content);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		if (menu != null) {
			removeView(menu);
		}
		menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.rightMargin = behindOffset;
		menu.setVisibility(View.GONE);
		addView(menu, lp);
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		if (menu != null) {
			((LayoutParams) menu.getLayoutParams()).rightMargin = behindOffset;
		}
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public boolean isMenuShowing() {
		return menu != null && menu.getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		if (menu == null || !slidingEnabled) {
			return;
		}
		menu.setVisibility(View.VISIBLE);
		menu.bringToFront();
		if (content != null) {
			content.setVisibility(View.INVISIBLE);
		}
	}

	public void showContent() {
		boolean wasShowing = isMenuShowing();
		if (menu != null) {
			menu.setVisibility(View.GONE);
		}
		if (content != null) {
			content.setVisibility(View.VISIBLE);
		}
		if (wasShowing && closedListener != null) {
			closedListener.onClosed();
		}
	}
}
