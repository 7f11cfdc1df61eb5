/*
 * Feeds a ListView with a flat list of ParticipoQuestionsItem rows of two kinds, separators (view
 * type 0) and question entries (view type 1), as each item reports through getViewType. Each row
 * is inflated from the layout for its kind, coloured from the father ServiceData under the
 * "participo" theme, and filled by the item's own getView. Separators are disabled so they cannot
 * be selected. Helpers find or remove entries by id, remove headers by title, and mark a question
 * answered both in memory and through DBHelper.
 */
package pt.pritedor.unicorn.listadapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ParticipoQuestionsItem;
import pt.pritedor.unicorn.data.DBHelper;
import pt.pritedor.unicorn.objects.ParticipoQuestionEntry;
import pt.pritedor.unicorn.objects.ParticipoQuestionHeader;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;

public class ListWithSeparatorsAdapter extends BaseAdapter
{
	private List<ParticipoQuestionsItem> items;
	private Context context;
	/**
	 * Parent service passed to ColorUtils so the rows follow its colour theme.
	 */
	private ServiceData father;

	private static final int TYPE_SEPARATOR = 0;
	private static final int TYPE_ITEM = 1;

	public ListWithSeparatorsAdapter(Context context, List<ParticipoQuestionsItem> items, ServiceData data) {
		this.items=items;
		this.context=context;
		this.father=data;
	}

	public static class ViewHolder {
		public View View;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).getViewType();
	}

	@Override
	public boolean isEnabled(int position) {
		// Separator rows report disabled, so the ListView does not select them or treat them as
		// clickable.
		return getItemViewType(position) != TYPE_SEPARATOR;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// The context is cast to Activity, so the adapter must be built with an Activity.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		int type = getItemViewType(position);
		ViewHolder holder = new ViewHolder();

		switch (type) {
			case TYPE_SEPARATOR:
				view = inflater.inflate(R.layout.participo_questions_header, parent,false);
				holder.View = items.get(position).getView(inflater,view,parent);
				ColorUtils.setTitleColor(view.findViewById(R.id.separator),father,"participo");
				// The separator text is set here only when the item is a ParticipoQuestionEntry;
				// other separator items rely on their own getView to fill the row.
				if (items.get(position) instanceof ParticipoQuestionEntry)
					((TextView) view.findViewById(R.id.separator)).setText(((ParticipoQuestionEntry) items.get(position)).getTitle());
				break;
			case TYPE_ITEM:
				view = inflater.inflate(R.layout.participo_questions_entry, parent,false);
				ColorUtils.setLabelColor(view.findViewById(R.id.txtAnswer),father,"participo");
				holder.View = items.get(position).getView(inflater,view,parent);
				break;
		}

		return view;
	}

	public ParticipoQuestionEntry getQuestionById(int questionId){
		ParticipoQuestionEntry pqe;
		// The int id is compared as its decimal string, so 42 matches an entry whose getId() is
		// "42" but not "042".
		String qid=String.valueOf(questionId);
		for (ParticipoQuestionsItem pqi:items){
			if (pqi instanceof ParticipoQuestionEntry){
				pqe = (ParticipoQuestionEntry) pqi;
				if (pqe.getId().equals(qid))
					return pqe;
			}
		}
		return null;
	}

	public void removeQuestion(String id)
	{
		for (ParticipoQuestionsItem pqi:items){
			if ((pqi instanceof ParticipoQuestionEntry) && (((ParticipoQuestionEntry)pqi).getId().equals(id))){
				// Only the first match is removed, and the break ends the loop before the iterator
				// moves on over the changed list. The adapter is not notified here, so callers
				// must refresh the list themselves.
				items.remove(pqi);
				break;
			}
		}
	}

	public void removeSondagem(String id)
	{
		for (ParticipoQuestionsItem pqi:items){
			// Headers are matched on their title, so id must equal the header title text.
			if ((pqi instanceof ParticipoQuestionHeader) && (((ParticipoQuestionHeader)pqi).getTitle().equals(id))){
				items.remove(pqi);
				break;
			}
		}

	}

	public void setQuestionAsAnswered(ParticipoQuestionEntry item)
	{
		// The in-memory flag is set and the list refreshed before the answer is stored through
		// DBHelper, keyed by the entry's sondagem id and question id.
		item.setAnswered(true);
		notifyDataSetChanged();
		DBHelper.get().setQuestionAnswered(item.getSondagemId(),item.getId());
	}
}
