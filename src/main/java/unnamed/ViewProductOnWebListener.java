/*
 * Opens a product web page built from the owning task's sku when a dialog button is clicked,
 * starting the view intent from the task's activity.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.prinenex.store.ProductDetailsActivity;

/** The {@link android.content.DialogInterface.OnClickListener} that opens the product's page in a browser. */
public class ViewProductOnWebListener implements android.content.DialogInterface.OnClickListener {
	public final ProductDetailsActivity.ProductLoadTask owner;

	public ViewProductOnWebListener(ProductDetailsActivity.ProductLoadTask owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("https://m.shop.example/p/" + owner.sku));
		// A null package lets any app that handles the link open it.
		i.setPackage(null);
		owner.activity.startActivity(i);
	}
}
