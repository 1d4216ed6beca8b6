/*
 * Supplies ViewPager pages that each show one locally stored PNG. Entries are kept as
 * "name@pageIndexTitle" strings. instantiateItem loads <filesDir>/<name>.png asynchronously
 * through ImageLoader. The caller sets _width, _height and _menuType before pages are created,
 * because they are read only when a page is built.
 */
package k.k.maruichi.Maruichi;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {
    private LayoutInflater _inflater;
    /**
     * "3" switches pages to center-crop scaling; any other value keeps the layout's scale type.
     */
    public String _menuType = "";
    private Context _context;
    private ArrayList<String> _topImages;
    /**
     * Page image size in pixels, applied only after the bitmap loads; left unset, both are 0.
     */
    public int _width, _height;

    public ImagePagerAdapter(Context context) {
        _context = context;
        _inflater = LayoutInflater.from(context);
        _topImages = new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return _topImages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = _inflater.inflate(R.layout.viewpager_item, null, false);

        String _url = _topImages.get(position);
        String[] sp = _url.split("@");
        String filename = sp[0];

        final String _filepath = "file:///" + _context.getFilesDir() + "/" + filename + ".png";
        final ImageView imageView = (ImageView) view.findViewById(R.id.photo);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(_width, _height);

        if(_menuType.equals("3")) imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        //重複読み込み防止
        imageView.setImageDrawable(null);

        ImageLoader.getInstance().loadImage(_filepath, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The size is applied only on success, so a failed load leaves an empty view at
                // its layout size.
                imageView.setLayoutParams(params);
                imageView.setImageBitmap(loadedImage);
            }
        });
        // The page is appended after the container's current children.
        container.addView(view, container.getChildCount());

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void add(String Url, String pageIndexTitle) {
        // Url and title are joined with "@", which get, getUrl and getPageIndex rely on.
        _topImages.add(Url + "@" + pageIndexTitle);
    }

    public void addFirst(String Url, String pageIndexTitle) {
        _topImages.add(0, Url + "@" + pageIndexTitle);
    }

    public String get(int position) {
        return _topImages.get(position);
    }

    public String getUrl(int position) {
        return _topImages.get(position).split("@")[0];
    }

    public String getPageIndex(int position) {
        // An empty title leaves only one part after split, which drops trailing empty strings, so
        // index 1 then throws.
        return _topImages.get(position).split("@")[1];
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough.
        return (v == obj);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }


}
