/*
 * One question row in the Participo question list, one of the two item kinds the list shows
 * alongside ParticipoQuestionHeader. The Node constructor reads the fields from XML, decodes an
 * optional icon and asks DBHelper whether the question is already answered. It also marks the
 * question as new when its id equals the id passed in. getView inflates or reuses the row layout
 * to show the title, an answered marker and green text for a new question. getViewType returns
 * TYPE_ITEM so the list can tell rows from headers.
 */
package pt.pritedor.unicorn.objects;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Node;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ParticipoQuestionsItem;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.connect.XmlUtils;
import pt.pritedor.unicorn.data.DBHelper;

public class ParticipoQuestionEntry implements ParticipoQuestionsItem {

    /**
     * These values must match the ones in ParticipoQuestionHeader, because the list tells row
     * kinds apart by these numbers.
     */
    private static final int TYPE_SEPARATOR = 0;
    private static final int TYPE_ITEM = 1;

    private String id;
    private String title;
    private String description;
    private byte[] icon;
    private String area;
    private String sondagem;
    private String sondagemId;
    private boolean newQuestion;
    private boolean answered;

    public ParticipoQuestionEntry(){
        newQuestion=false;
        answered=false;
    }

    /**
     * idNewQuestion may be null, in which case the entry is never marked new.
     */
    public ParticipoQuestionEntry(Node questionNode, Long idNewQuestion){

        newQuestion=false;
        answered=false;
        setId(ProcessXml.get(questionNode,"id"));
        setTitle(ProcessXml.get(questionNode,"title"));
        setDescription(ProcessXml.get(questionNode,"description"));
        setArea(ProcessXml.get(questionNode,"area"));
        setSondagem(ProcessXml.get(questionNode,"sondagem"));
        setSondagemId(ProcessXml.get(questionNode,"sondagemid"));
        String iconString=ProcessXml.get(questionNode,"icon");
        // The icon is only decoded when its text is not blank; otherwise it stays null.
        if (iconString != null && iconString.trim().length()>0) {
            setIcon(XmlUtils.deserialize(iconString));
        }
        //answered?
        if(DBHelper.get().isQuestionAnswered(sondagemId,id, new Date(Calendar.getInstance().getTimeInMillis()+1000*1000))){
            setAnswered(true);
        }
        if(idNewQuestion!=null){
            // The id must parse as a long: id "42" with idNewQuestion 42 gives true, and a
            // non-numeric id throws NumberFormatException out of the constructor.
            setNewQuestion(idNewQuestion.longValue()==Long.parseLong(getId()));
        }

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getSondagem() {
        return sondagem;
    }

    public void setSondagem(String sondagem) {
        this.sondagem = sondagem;
    }

    public String getSondagemId() {
        return sondagemId;
    }

    public void setSondagemId(String sondagemId) {
        this.sondagemId = sondagemId;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean isNewQuestion() {
        return newQuestion;
    }

    public void setNewQuestion(boolean newQuestion) {
        this.newQuestion = newQuestion;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {

        View view;
        // Reuses a recycled row view when the list supplies one, and inflates a new one only when
        // none is given.
        if (convertView == null) {
            view = inflater.inflate(R.layout.participo_questions_entry, parent, false);
        } else {
            view = convertView;
        }

        TextView textView = (TextView) view.findViewById(R.id.txtAnswer);
        textView.setText(getTitle());
        // Shows the answered marker for answered entries; its starting visibility comes from the
        // layout.
        if(isAnswered()){
            view.findViewById(R.id.answered_icon).setVisibility(View.VISIBLE);
        }

        if(isNewQuestion()){
            textView.setTextColor(Color.GREEN);
        }

        return view;
    }

    @Override
    public int getViewType() {
        // Returns 1, the row kind, as opposed to 0 for headers.
        return TYPE_ITEM;
    }
}
