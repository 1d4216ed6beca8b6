/*
 * Both touch paths ask scrollable first. When it returns false, the view neither intercepts its
 * children's touches nor handles its own, so the events go elsewhere.
 */
package k.k.maruichi.Maruichi;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 置かれた画面 (OnCustomScrollListener) が canScroll で false を返す間はスクロールしない ScrollView。
 * canScroll には、タグに番号があればその番号、なければ 0 を渡す。
 */
public class CustomScrollView extends ScrollView {

	public CustomScrollView(Context context) {
		super(context);
	}

	private boolean scrollable() {
		if (!(getContext() instanceof OnCustomScrollListener)) {
			return true;
		}
		// Only an all-digit String tag counts: tag "3" passes 3, while "a3" or a non-String tag
		// passes 0.
		int mode = getTag() instanceof String && ((String) getTag()).matches("\\d+") ? Integer.parseInt((String) getTag()) : 0;
		return ((OnCustomScrollListener) getContext()).canScroll(mode);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return scrollable() && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return scrollable() && super.onTouchEvent(event);
	}
}
