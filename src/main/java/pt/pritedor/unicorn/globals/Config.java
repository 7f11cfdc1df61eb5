/*
 * Holds one configuration entry of a module, parsed from an entry element whose one-letter type
 * attribute decides how its content is stored and read. The constructor keeps an ImageFile for
 * type F, the CDATA of value for type T, or the plain value text for any other type. Most typed
 * getters return null when the type does not match.
 */
package pt.pritedor.unicorn.globals;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.services.ImageFile;
import pt.pritedor.unicorn.utils.DrawableUtils;

public class Config {

    private String key;
    private String type;
    private String value;
    private ImageFile file;
    private String module;
    private boolean def;

    public Config(String module, Node node) {
        setModule(module);
        Element config = (Element)node;
        setType(config.getAttribute("type"));
        setKey(config.getAttribute("key"));
        // The default flag is set only by an exact uppercase "S" in the def attribute.
        this.def = "S".equals(config.getAttribute("def"));

        if (isFile()) {
            NodeList files = ProcessXml.getNodeList(node, "file");
            // Only the first file element is used; with none, file stays null.
            if (files.getLength() > 0) {
                file = new ImageFile(files.item(0));
            }

        } else if (isTexto()) {
            value = ProcessXml.getCData(node, "value");
        } else {
            value = ProcessXml.get(node, "value");
        }
    }

    public boolean isDefault() {
        return def;
    }

    public boolean getBooleanValue() {
        // A file type or a missing value gives false; otherwise case is ignored, so "YES" or "Sim"
        // give true, and "no" or "1" give false.
        return !isFile() && (
                "s".equalsIgnoreCase(value) ||
                        "y".equalsIgnoreCase(value) ||
                        "t".equalsIgnoreCase(value) ||
                        "sim".equalsIgnoreCase(value) ||
                        "yes".equalsIgnoreCase(value) ||
                        "true".equalsIgnoreCase(value));
    }

    public String getStringValue() {
        if (isFile()) {
            // For a file entry this returns the file's name, or null when no file element was
            // present.
            return file == null ? null : file.getName();
        } else {
            return value;
        }
    }

    public Double getNumberValue() {
        if (!isNumeric()) {
            return null;
        }
        try {
            // "3.5" gives 3.5; text that does not parse gives null instead of an exception.
            return Double.parseDouble(value);
        } catch (Exception e) {
            return null;
        }
    }

    public Date getDateValue() {
        if (!isDate()) {
            return null;
        }
        try {
            // The value must follow the year-month-day hours:minutes:seconds pattern; any parse
            // failure returns null.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return df.parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    public String getColorValue() {
        if (value == null) {
            return null;
        }
        if (!isColor() && !isString()) {
            return null;
        }
        // Adds a leading # when it is missing, so "FF0000" becomes "#FF0000"; string entries are
        // accepted as colors too.
        if (!value.startsWith("#")) {
            return "#" + value;
        } else {
            return value;
        }
    }

    public ImageFile getFileValue() {
        if (!isFile()) {
            return null;
        }
        return file;
    }

    public String getResourceValue() {
        if (!isResource()) {
            return null;
        }
        return value;
    }

    public String getTextoValue() {
        if (!isTexto()) {
            return null;
        }
        return value;
    }

    @Override
    public String toString() {
        return getKey() + " - " + getModule() + " - " + getValue() + " - File " + getFile();
    }

    public boolean isFile() {
        return "F".equals(type);
    }

    public boolean isColor() {
        return "C".equals(type);
    }

    public boolean isNumeric() {
        return "N".equals(type);
    }

    public boolean isDate() {
        return "D".equals(type);
    }

    public boolean isResource() {
        return "R".equals(type);
    }

    public boolean isTexto() {
        return "T".equals(type);
    }

    public boolean isString() {
        return "S".equals(type);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ImageFile getFile() {
        return file;
    }

    public Drawable getDrawable(Context ctx) {
        // Passes the raw value to DrawableUtils whatever the entry's type.
        return DrawableUtils.getDrawable(ctx, getValue());
    }

    public void setFile(ImageFile file) {
        this.file = file;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setDef(boolean def) {
        this.def = def;
    }

}
