package pt.pritedor.unicorn.services;

import android.widget.EditText;

import java.io.Serializable;

/**
 * Field Data for form creation and submission
 */
public class FieldData implements Serializable {

    /**
     * Serialising an instance requires view to be null, since EditText is not Serializable.
     */
    private ProcessDataFields field;
    private EditText view;
    /**
     * Null until setValue is called. It is not read from the view.
     */
    private String value;

    /**
     * Public constructor
     *
     * @param field         The process data field
     * @param view          The view where it is rendered
     */
    public FieldData(ProcessDataFields field, EditText view) {
        this.field = field;
        this.view = view;
    }

    /**
     * Gets the view where it is rendered
     *
     * @return      The view where it is rendered
     */
    public EditText getView() {
        return view;
    }

    /**
     * Sets the view where it is rendered
     *
     * @param view      The view where it is rendered
     */
    public void setView(EditText view) {
        this.view = view;
    }

    /**
     * Gets the value of the data field
     *
     * @return      The value of the data field
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the data field
     *
     * @param value     The value of the data field
     */
    public void setValue(String value) {
        this.value = value;
    }

    public ProcessDataFields getField() {
        return field;
    }

    public void setField(ProcessDataFields field) {
        this.field = field;
    }
}
