/*
 * A ViewPager with only the inflation constructor, for declaring it in XML layouts.
 */
package k.k.maruichi.Maruichi;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * トップ画像のページャー
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
