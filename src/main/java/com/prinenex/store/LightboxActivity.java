/*
 * Shows a full-screen, swipeable gallery of images whose sources arrive as the string list extra
 * "URLs", opening at the "Index" extra. The inner adapter builds one zoomable view per page. It
 * decodes "base64:" data inline, reads absolute file paths directly, and hands every other source
 * to ProductImageLoader on a shared thread pool. When "AllowEdit" is true, a popup menu can remove
 * the page being shown, which finishes the activity with that position as the result "ID". The
 * static scale, derived from the display size, sets each page's starting zoom.
 */
package com.prinenex.store;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.PagerAdapter;

import com.prinenex.android.R;
import com.prinenex.util.ExtendedViewPager;
import com.prinenex.util.TouchImageView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ProductImageLoader;

public class LightboxActivity extends AppCompatActivity {

	/**
	 * Each page's key object is the view itself, so isViewFromObject compares identity and
	 * destroyItem casts the key back to an ImageView.
	 */
	public class ImagePagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem (ViewGroup container, int position, Object view) {
			container.removeView((ImageView) view);
			try {
				// Clearing the bitmap lets the image of a page that has scrolled out of the
				// pager's range be released.
				if (view instanceof TouchImageView) ((TouchImageView) view).setImageBitmap(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getCount () {
			// The page count follows the urls list, which onCreate fills before it attaches this
			// adapter.
			return urls.size();
		}

		@Override
		public Object instantiateItem (ViewGroup container, int position) {
			if (position >= urls.size()) return null;
			String url = urls.get(position);
			TouchImageView iv = new TouchImageView(LightboxActivity.this);
			iv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			iv.setScaleType(ImageView.ScaleType.CENTER);
			iv.setZoom(scale);
			iv.setTag(url);

			if (url == null) return null;
			else if (url.startsWith("base64:")) {
				iv.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				// The prefix "base64:" is seven characters, so a source such as "base64:XYZ"
				// passes "XYZ" to the decoder; these pages wrap their height instead of filling
				// the screen.
				byte[] decodedString = Base64.decode(url.substring(7), Base64.DEFAULT);
				iv.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
			}
			else if (url.startsWith("//")) executor.execute(new ProductImageLoader(url, iv, position, null, LightboxActivity.this));
			else if (url.startsWith("/")) iv.setImageBitmap(BitmapFactory.decodeFile(url));
			else executor.execute(new ProductImageLoader(url, iv, position, null, LightboxActivity.this));

			container.addView(iv);
			return iv;
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting POSITION_NONE for every key makes notifyDataSetChanged drop and rebuild
			// all pages rather than keep the existing views.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject (View view, Object object) {
			return view == object;
		}
	}

	public ImagePagerAdapter adapter;
	public ExecutorService executor;
	public ExtendedViewPager pager;
	/**
	 * Static, so it is shared by all instances; it stays 1 until onCreate computes it.
	 */
	public static float scale = 1;
	public ArrayList<String> urls;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Combined with POSITION_NONE, this rebuilds every page for the new configuration.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The pool exists only when onCreate found image URLs.
		if (executor != null) executor.shutdown();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Intent intent = getIntent();
		// Without a "URLs" extra the activity finishes at once, leaving adapter, pager and
		// executor null.
		if (intent != null && intent.hasExtra("URLs")) {
			setContentView(R.layout.activity_lightbox);
			boolean editable = intent.getBooleanExtra("AllowEdit", false);
			ImageView menuHandler = findViewById(R.id.menu_handler);
			if (!editable) menuHandler.setVisibility(View.GONE);
			else {
				menuHandler.setVisibility(View.VISIBLE);
				final PopupMenu popupMenu = new PopupMenu(this, menuHandler);
				popupMenu.inflate(R.menu.menu_lightbox);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick (MenuItem menuItem) {
						if (menuItem.getItemId() == R.id.menu_RemoveImage) {
							Intent resultIntent = new Intent();
							resultIntent.putExtra("ID", pager.getCurrentItem());
							// When the activity is embedded in a parent activity, the result must
							// be set on the parent instead.
							if (getParent() == null) {
								setResult(Activity.RESULT_OK, resultIntent);
							} else {
								getParent().setResult(Activity.RESULT_OK, resultIntent);
							}
							finish();
						}
						return true;
					}
				});
				menuHandler.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View view) {
						popupMenu.show();
					}
				});
			}
			urls = intent.getStringArrayListExtra("URLs");
			pager = findViewById(R.id.lightbox);
			adapter = new ImagePagerAdapter();
			pager.setAdapter(adapter);
			pager.setCurrentItem(intent.getIntExtra("Index", 0));
			// Uses one thread per source but never fewer than ten: 3 sources give 10 threads, 25
			// give 25.
			executor = Executors.newFixedThreadPool(Math.max(urls.size(), 10));
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Takes the tighter of the width and height ratios against 960 by 520, so a 1920 by
			// 1080 display gives min(2.0, 2.077) = 2.0.
			scale = Math.min(((float) metrics.widthPixels / 960), ((float) metrics.heightPixels / 520));
		} else finish();
	}
}
