/*
 * Loads a product image off the UI thread and hands it to the UI thread for display. run checks
 * the URL and the network, then calls loadBitmap, which tries three sources in order: a disk LRU
 * HTTP cache, a local file cache, then the network. It stops at the first bitmap that decodes.
 * Before each source it checks that the target view's tag still equals the URL, so a view reused
 * for another item drops the load. The bitmap then goes to one of three inner Runnables chosen by
 * view type: an ImageView is set directly, a RecyclerView row is rebound, and a ViewPager page is
 * found by tag.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jakewharton.disklrucache.DiskLruCache;
import com.prinenex.android.PrineNexApplication;
import com.prinenex.store.LightboxActivity;
import com.prinenex.util.TouchImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ProductImageLoader implements Runnable {

	public String url;
	public View view;
	/**
	 * Adapter position of the item, used for visibility checks, row rebinding and the pager tag.
	 */
	public int position;
	/**
	 * List or grid whose visible range decides whether an ImageView update still applies; may be
	 * null.
	 */
	public View container;
	public Activity activity;

	public ProductImageLoader(String url, View view, int position, View container, Activity activity) {
		this.view = view;
		this.url = url;
		this.position = position;
		this.container = container;
		this.activity = activity;
	}

	public static Bitmap loadBitmap(Context context, View view, String url, boolean isTemporary) {

		String secureUrl = url;
		if (url.toLowerCase().startsWith("http:")) {
			secureUrl = url.replace("http:", "https:");
		}

		if (!secureUrl.toLowerCase().startsWith("https")) {
			secureUrl = "https:" + secureUrl;
		}

		Bitmap bitmap = null;
		DiskCache pCache = new DiskCache(context);

		// Sources in order: HTTP cache, local disk cache, network
		for (int i = 0; i <= 2; ++i) {
			// The tag is compared with the original url, not the rewritten https one.
			if (view == null || (view.getTag() == null) || !view.getTag().toString().equals(url)) {
				if (view == null || (view.getTag() == null)) {
					Log.wtf("ProductGraphicsDownload", "URL in ImageView tag mismatch. imageView=null imageUrl=" + url);
				} else {
					Log.wtf("ProductGraphicsDownload", "URL in ImageView tag mismatch. imageView=" + view.getTag().toString() + " imageUrl=" + url);
				}
				return null;
			}

			switch (i) {
				case 0:
				{
					if (PrineNexApplication.httpCache != null) {
						// Key is the last path segment, lowercased, with every character other
						// than a-z, 0-9, _ and - turned into _, e.g. "Photo 1.JPG" becomes
						// "photo_1_jpg".
						String key = secureUrl.substring(secureUrl.lastIndexOf('/') + 1);
						if (key != null) {
							key = key.toLowerCase().replaceAll("[^a-z0-9_-]", "_");
						}

						DiskLruCache.Snapshot snapshot = null;
						try {
							snapshot = PrineNexApplication.httpCache.get(key);
							if (snapshot == null) {
								// Second lookup uses the hex hash code of that sanitised key.
								key = Integer.toHexString(key.hashCode());
								snapshot = PrineNexApplication.httpCache.get(key);
							}

							if (snapshot != null) {
								InputStream inputStream = snapshot.getInputStream(0);
								if (inputStream != null) {
									BufferedInputStream bis = new BufferedInputStream(inputStream, 800 * 1024);
									// "thumb" anywhere in the URL picks the smaller decode bounds
									// of 185 by 100; otherwise 960 by 520 is used.
									int maxWidth = secureUrl.toLowerCase().contains("thumb") ? 185 : 960;
									int maxHeight = secureUrl.toLowerCase().contains("thumb") ? 100 : 520;
									bitmap = ImageDecoder.decodeStream(bis, maxWidth, maxHeight);
								}
							}
						} catch (OutOfMemoryError oome) {
							// Not enough memory to decode; try the next source
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// Closing in finally releases the cache entry even when decoding
							// throws.
							if (snapshot != null) {
								snapshot.close();
							}
						}
					}
					break;
				}
				case 1:
				{
					// Files are looked up by the decimal hash code of the https URL in the cache's
					// directory.
					String key = String.valueOf(secureUrl.hashCode());
					File pFile = new File(pCache.directory, key);
					boolean isImageThumbnail = secureUrl.toLowerCase().contains("thumb");

					if (pFile.exists()) {
						try {
							FileInputStream pFileInputStream = new FileInputStream(pFile);
							int maxWidth = isImageThumbnail ? 185 : 960;
							int maxHeight = isImageThumbnail ? 100 : 520;
							bitmap = ImageDecoder.decodeStream(pFileInputStream, maxWidth, maxHeight);
							pFileInputStream.close();
						} catch (OutOfMemoryError oome) {
							// After running out of memory, the file is decoded again with the
							// thumbnail bounds.
							oome.printStackTrace();
							try {
								FileInputStream pFileInputStream = new FileInputStream(pFile);
								bitmap = ImageDecoder.decodeStream(pFileInputStream, 185, 100);
								pFileInputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					break;
				}
				case 2:
				{
					// With isTemporary false there is no network fetch and the method returns null
					// here.
					if (!isTemporary) {
						return null;
					}

					try {
						URL _url = new URL(secureUrl);
						URLConnection conn = _url.openConnection();
						InputStream in = conn.getInputStream();

						// The full response is read into memory and handed to the disk cache
						// before decoding, so the bytes are stored even if decoding fails.
						byte[] buffer = ImageDecoder.readStream(in);
						in.close();
						pCache.store(secureUrl, buffer);
						int maxWidth = secureUrl.toLowerCase().contains("thumb") ? 185 : 960;
						int maxHeight = secureUrl.toLowerCase().contains("thumb") ? 100 : 520;
						bitmap = ImageDecoder.decodeBytes(buffer, maxWidth, maxHeight);
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				}
			}

			if (bitmap != null) {
				return bitmap;
			}
		}

		// Reached only when none of the three sources produced a bitmap.
		return bitmap;
	}

	@Override
	public void run() {
		if (url == null) {
			return;
		}

		// When this check fails, the cached sources are skipped too.
		if (!PrineNexApi.isNetworkAvailable(activity)) {
			return;
		}

		// Passing true allows the network step.
		Bitmap bitmap = ProductImageLoader.loadBitmap(activity, this.view, this.url, true);

		if (bitmap == null) {
			Log.wtf("ProductGraphicsDownload", "Image download failed: " + this.url);
			return;
		}

		if (this.view instanceof ImageView) {
			// Each update runs on the UI thread because views may only be changed there.
			activity.runOnUiThread(new ImageViewUpdate((ImageView) this.view, bitmap, this.url, this.position, this.container));
		} else if (this.view instanceof RecyclerView) {
			activity.runOnUiThread(new RecyclerUpdate((RecyclerView) this.view, bitmap, this.url, this.position));
		} else if (this.view instanceof ViewPager) {
			activity.runOnUiThread(new ViewPagerUpdate((ViewPager) this.view, bitmap, this.url, this.position));
		} else {
			Log.wtf("ProductGraphicsDownload", "Unrecognized view: " + this.view +" for url=" + this.url);
		}
	}

	public class ImageViewUpdate implements Runnable {

		public Bitmap bitmap;
		public String url;
		public ImageView imageView;

		/**
		 * A ListView item outside the visible rows, or a GridView item more than 10 positions
		 * beyond them, returns before any field is set. That leaves imageView null, so run does
		 * nothing.
		 */
		public ImageViewUpdate(ImageView imageView, Bitmap bitmap, String url, int position, View container) {

			if (container != null) {
				if (container instanceof ListView) {
					ListView listView = (ListView) container;
					if (position < listView.getFirstVisiblePosition() ||
						position > listView.getLastVisiblePosition()) {
						return;
					}
				} else if (container instanceof GridView) {
					GridView gridView = (GridView) container;
					if (position < gridView.getFirstVisiblePosition() - 10 ||
						position > gridView.getLastVisiblePosition() + 10) {
						return;
					}
				}
			}

			this.imageView = imageView;
			this.bitmap = bitmap;
			this.url = url;
		}

		@Override
		public void run() {
			if (imageView == null) {
				return;
			}

			// A missing bitmap or URL clears the image.
			if (bitmap == null || url == null) {
				imageView.setImageBitmap(null);
			} else if (imageView.getTag() != null && !imageView.getTag().toString().equals(url)) {
				Log.wtf("ProductGraphicsDownload", "URL in ImageView tag mismatch. imageView=" + imageView.getTag().toString() + " _url=" + url);
			} else {
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
				if (imageView instanceof TouchImageView) {
					((TouchImageView) imageView).setZoom(LightboxActivity.scale);
				}
			}
		}
	};

	public class RecyclerUpdate implements Runnable {

		public Bitmap bitmap;
		public String url;
		public RecyclerView recyclerView;
		public int position;

		public RecyclerUpdate(RecyclerView recyclerView, Bitmap bitmap, String url, int position) {
			this.recyclerView = recyclerView;
			this.bitmap = bitmap;
			this.url = url;
			this.position = position;
		}

		@Override
		public void run() {
			if (recyclerView == null) {
				return;
			}

			if (bitmap != null && url != null) {
				// The row is rebound through the adapter instead of setting the bitmap directly.
				// The adapter must be a ProductAdapter.
				ProductAdapter adapter = (ProductAdapter) recyclerView.getAdapter();
				// No bitmap is passed here; the notification makes the adapter bind that row
				// again.
				adapter.notifyItemChanged(position);
			}
		}
	};

	public class ViewPagerUpdate implements Runnable {

		public Bitmap bitmap;
		public String url;
		public ViewPager pager;
		public int position;

		public ViewPagerUpdate(ViewPager pager, Bitmap bitmap, String url, int position) {
			this.pager = pager;
			this.bitmap = bitmap;
			this.url = url;
			this.position = position;
		}

		@Override
		public void run() {
			if (pager == null || pager.getAdapter() == null) {
				return;
			}

			if (bitmap != null && url != null) {
				// Pages are found by tag "LB" plus position, e.g. "LB3" for position 3; the view
				// found must be a TouchImageView for the cast.
				String tag = "LB" + position;
				TouchImageView imageView = (TouchImageView) pager.findViewWithTag(tag);

				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
					imageView.setZoom(1.2F);
				}
			}
		}
	};
}
