/*
 * Backs an ExpandableListView with a list of ExpandableItems groups, each wrapping a ServiceData
 * header and children whose class depends on the group's type string. Group rows show the header
 * title and, if the header has one, an image decoded from raw bytes. Child rows are built from
 * ServiceData children in "labels" groups and from ParticipoOption children, with a count suffix,
 * in "participo" groups. Ids are plain positions and are declared unstable. getGroupByType lets
 * callers look up a group by its type.
 */
package pt.pritedor.unicorn.listadapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.services.ParticipoOption;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ExpandableItems;

public class ExpandableListAdapter extends BaseExpandableListAdapter
{
	private Context context;
	private List<ExpandableItems> items;


	public ExpandableListAdapter(Context context, List<ExpandableItems> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getGroupCount() {
		return this.items.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The child count comes from the group object, so it stays in step with getChildAt used by
		// getChild.
		return this.items.get(groupPosition).getChildCount();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.items.get(groupPosition);
	}

	/**
	 * Linear scan that returns the first group whose type matches, or null if none does. type is
	 * the receiver of equals, so it must be non-null; a group with a null type simply never
	 * matches.
	 */
	public ExpandableItems getGroupByType(String type){
		for(ExpandableItems ei : items)
		{
			if (type.equals(ei.getGroupType())){
				return ei;
			}
		}
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		return this.items.get(groupPosition).getChildAt(childPosititon);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are only positions and shift when items move; false tells the list view not to match
		// rows across data changes by id.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ServiceData h = ((ExpandableItems) getGroup(groupPosition)).getGroup();
		String headerTitle = h.getTitle();

		View resView;
		// A recycled header view is reused as is, and every field is rewritten below so no stale
		// content survives.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resView = infalInflater.inflate(R.layout.expandable_list_group_header, parent, false);
		}else{
			resView=convertView;
		}

		TextView lblListHeader = (TextView) resView.findViewById(R.id.header_title);
		lblListHeader.setText(headerTitle);

		ImageView img = resView.findViewById(R.id.thumbnail);
		Drawable d;
		if (h.getImage() != null) {
			// The bytes are decoded again on every bind. BitmapFactory returns null for bytes it
			// cannot decode, which yields a drawable with no bitmap rather than an exception.
			d = new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(h.getImage(), 0, h.getImage().length));
			img.setImageDrawable(d);
		}
		else
			img.setImageDrawable(null);
		return resView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		String headerTitle;
		Drawable icon=null;

		ExpandableItems group= (ExpandableItems) getGroup(groupPosition);

		// Starts empty so that a group type other than "labels" or "participo" renders a row with
		// blank text and no icon.
		headerTitle="";
		final View resView;
		if (group.getGroupType().equals("labels")){
			// The casts rely on "labels" groups holding only ServiceData children and "participo"
			// groups holding only ParticipoOption; any other mix throws ClassCastException.
			ServiceData item = (ServiceData) getChild(groupPosition, childPosition);
			headerTitle = item.getTitle();
			if (item.getImage() != null)
				icon = new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(item.getImage(), 0, item.getImage().length));
		}else if (group.getGroupType().equals("participo")) {
			ParticipoOption item = (ParticipoOption) getChild(groupPosition, childPosition);
			// The count is appended only when positive, e.g. title "Topic" with count 3 gives
			// "Topic ( 3 )", while a count of 0 leaves "Topic".
			headerTitle = item.getTitle()+(item.getCount()>0?" ( "+item.getCount()+" )":"");
			icon = item.getIcon();
		}

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resView = infalInflater.inflate(R.layout.expandable_list_item, parent, false);
		}else{
			resView = convertView;
		}

		TextView txtListChild = resView.findViewById(R.id.child_item_title);
		txtListChild.setText(headerTitle);

		ImageView img = resView.findViewById(R.id.child_item_thumbnail);
		// Icon is set or cleared explicitly, because a reused child view could otherwise keep a
		// previous child's icon.
		if (icon!=null)
			img.setImageDrawable(icon);
		else
			img.setImageDrawable(null);

		return resView;
	}
}
