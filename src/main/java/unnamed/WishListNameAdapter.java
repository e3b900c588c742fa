/*
 * Supplies list names to a spinner, optionally ending with a placeholder entry for a new list, and
 * shows a header text in place of the first name.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.prinenex.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WishListNameAdapter extends BaseAdapter implements SpinnerAdapter
{
	public Context context; 
	public List<String> items;
	public String header;
	public List<Integer> itemIds;

    /**
     * ids must line up with array. With addNew the placeholder gets id -1, so names a and b plus
     * addNew give ids for a, b and then -1.
     */
    public WishListNameAdapter(Context context, String[] array, int[] ids, boolean addNew, String newListPlaceholder, String header)
    {
		this(context, array, addNew, newListPlaceholder, header);
		
		itemIds = new ArrayList<Integer>();
		for (int id : ids)
		{
			itemIds.add(new Integer(id));
		}
		
		if(addNew)
		{
			itemIds.add(new Integer(-1));
		}
    }
	
	public WishListNameAdapter(Context context, String[] array, boolean addNew, String newListPlaceholder, String header)
	{
		super();
		
		items = new ArrayList<String>(Arrays.asList(array));
		if(addNew)
		{
			items.add(newListPlaceholder);
		}
		
		this.context = context;
		this.header = header;
		itemIds = null;
	}
	
	@Override
	public int getCount()
	{
		return items.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Without ids, or past their end, the row position itself is the id.
		if (itemIds != null && itemIds.size() > position)
		{
			return itemIds.get(position);
			}
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView view;
		if (convertView == null)
		{
			view = (TextView)View.inflate(context, R.layout.listitem_text, null);
		}
		else
		{
			view = (TextView)convertView;
		}
		
		// Only the displayed text changes at position 0; getItem(0) still returns the first name.
		if (position == 0 && header != null)
		{
			view.setText(header);
		}
		else
		{
			view.setText(items.get(position).toString());
		}
		
		return view;
	}
}
