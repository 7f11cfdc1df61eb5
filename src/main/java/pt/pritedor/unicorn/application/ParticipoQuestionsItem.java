/*
 * List items that report a view type and inflate or reuse their own view.
 */
package pt.pritedor.unicorn.application;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface ParticipoQuestionsItem {
    int getViewType();
    View getView(LayoutInflater inflater, View convertView, ViewGroup parent);
}
