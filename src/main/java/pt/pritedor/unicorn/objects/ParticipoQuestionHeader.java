/*
 * Section header in the Participo question list. It holds a fixed title, inflates or reuses the
 * header layout and writes the title into its separator text view. It reports TYPE_SEPARATOR so
 * the list handles it apart from ParticipoQuestionEntry rows.
 */
package pt.pritedor.unicorn.objects;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ParticipoQuestionsItem;

public class ParticipoQuestionHeader implements ParticipoQuestionsItem {

    /**
     * Must stay equal to the values in ParticipoQuestionEntry.
     */
    private static final int TYPE_SEPARATOR = 0;
    private static final int TYPE_ITEM = 1;

    private final String title;

    public ParticipoQuestionHeader(String title) {
        this.title = title;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {

        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.participo_questions_header, parent, false);
        } else {
            view = convertView;
        }

        TextView textView = (TextView) view.findViewById(R.id.separator);
        textView.setText(title);

        return view;
    }

    @Override
    public int getViewType() {
        // Returns 0, the header kind.
        return TYPE_SEPARATOR;
    }

    public String getTitle(){
        return this.title;
    }
}
