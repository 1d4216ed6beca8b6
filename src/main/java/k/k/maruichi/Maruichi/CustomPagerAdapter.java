/*
 * Serves a list of views to a ViewPager, one page per view in the order added. Each view is
 * attached to the container when its page is instantiated and detached when destroyed, and the
 * view itself serves as the page key.
 */
package k.k.maruichi.Maruichi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * 追加したビューを 1 枚ずつページにするアダプタ
 */
public class CustomPagerAdapter extends PagerAdapter {

	private ArrayList<View> views = new ArrayList<View>();

	public CustomPagerAdapter(Context context) {
	}

	public void add(View view) {
		views.add(view);
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison is enough because instantiateItem returns the view itself as the
		// key.
		return view == object;
	}
}
