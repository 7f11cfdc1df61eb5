/*
 * Builds the customer's app settings from one server XML document in the constructor. It reads
 * identity, colors, contact data, status flags and tagged images from /data/customer, a
 * key-indexed map of Config entries from the modules under /data/config, and a ServiceData list
 * from /data/labels. After construction the fields are read through plain getters, and getConfig
 * is the lookup into the parsed configuration.
 */
package pt.pritedor.unicorn.globals;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.services.ImageFile;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;

public class AppStructure {

    private String customer;
    private String name;
    private String description;
    /**
     * Active and validated start as true and canceled as false; readMainData passes the same
     * values as fallbacks when a flag is absent.
     */
    private boolean active = true;
    private boolean validated = true;
    private boolean canceled;
    /**
     * Colors are ARGB ints resolved by ColorUtils, with Color.WHITE passed as the fallback.
     */
    private int color;
    private int titleColor;
    private int labelColor;
    private int titleColorWb;
    private int labelColorWb;
    private String email;
    private String phone;
    private String web;
    /**
     * Each image comes from the customer's file element with the matching tag and stays null when
     * there is no such element.
     */
    private ImageFile logo;
    private ImageFile header;
    private ImageFile button;
    private ImageFile splash;
    private ImageFile background;
    private ImageFile marker;

    /**
     * Keyed by Config.getKey alone, not by module id, so entries that share a key in different
     * modules overwrite each other.
     */
    private HashMap<String, Config> configs = null;
    private List<ServiceData> services = null;

    /**
     * The three sections are read in turn; an empty module or label list gives an empty but
     * non-null map or list.
     */
    public AppStructure(Document doc) {
        Node customer = ProcessXml.getNode(doc, "/data/customer");
        readMainData(customer);

        NodeList list = ProcessXml.getNodeList(doc, "/data/config/modules/module");
        readConfig(list);

        list = ProcessXml.getNodeList(doc, "/data/labels/label");
        readLabels(list);
    }

    /**
     * Returns null for an unknown key; configs is null only before readConfig has run.
     */
    public Config getConfig(String key) {
        if (configs == null) {
            return null;
        }
        return configs.get(key);
    }

    private void readConfig(NodeList list) {
        // A fresh map is created on each call; a later entry with a key already seen replaces the
        // earlier one, so when two modules define the same key, the one later in the document
        // wins.
        configs = new HashMap<String, Config>();

        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            // The module's id attribute is handed to each of its entries, so every Config records
            // the module it came from.
            String module = ((Element)node).getAttribute("id");

            NodeList entries = ProcessXml.getNodeList(node, "entry");
            for (int q = 0; q < entries.getLength(); q++) {
                Node entry = entries.item(q);
                Config cfg = new Config(module, entry);
                this.configs.put(cfg.getKey(), cfg);
            }
        }
    }

    private void readLabels(NodeList list) {
        // This local list shadows the services field and replaces it as a whole through
        // setServices, keeping document order.
        List<ServiceData> services = new ArrayList<ServiceData>();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            ServiceData sd = new ServiceData(node);
            services.add(sd);
        }
        setServices(services);
    }

    private void readMainData(Node customer) {
        setCustomer(ProcessXml.get(customer, "short"));
        setName(ProcessXml.get(customer, "name"));
        setDescription(ProcessXml.get(customer, "description"));
        setColor(ColorUtils.getColor(ProcessXml.get(customer, "color"), Color.WHITE));
        setTitleColor(ColorUtils.getColor(ProcessXml.get(customer, "titlecolor"), Color.WHITE));
        setLabelColor(ColorUtils.getColor(ProcessXml.get(customer, "labelcolor"), Color.WHITE));
        setTitleColorWb(ColorUtils.getColor(ProcessXml.get(customer, "titlecolorwb"), Color.WHITE));
        setLabelColorWb(ColorUtils.getColor(ProcessXml.get(customer, "labelcolorwb"), Color.WHITE));
        setEmail(ProcessXml.get(customer, "email"));
        setPhone(ProcessXml.get(customer, "phone"));
        setWeb(ProcessXml.get(customer, "web"));
        setActive(ProcessXml.getBoolean(customer, "activo", true));
        setValidated(ProcessXml.getBoolean(customer, "validado", true));
        setCanceled(ProcessXml.getBoolean(customer, "cancelado", false));

        NodeList files = ProcessXml.getNodeList(customer, "file");
        for (int i = 0; i < files.getLength(); i++) {
            Node file = files.item(i);
            ImageFile imageFile = new ImageFile(file);
            // Each file element must carry a tag attribute; an element with any other tag than the
            // six handled ones is parsed and then dropped, and a repeated tag keeps the last
            // element.
            String tag = file.getAttributes().getNamedItem("tag").getNodeValue();
            if ("logo".equals(tag)) {
                setLogo(imageFile);
            } else if ("header".equals(tag)) {
                setHeader(imageFile);
            } else if ("button".equals(tag)) {
                setButton(imageFile);
            } else if ("splash".equals(tag)) {
                setSplash(imageFile);
            } else if ("background".equals(tag)) {
                setBackground(imageFile);
            } else if ("marker".equals(tag)) {
                setMarker(imageFile);
            }
        }
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public int getTitleColorWb() {
        return titleColorWb;
    }

    public void setTitleColorWb(int titleColorWb) {
        this.titleColorWb = titleColorWb;
    }

    public int getLabelColorWb() {
        return labelColorWb;
    }

    public void setLabelColorWb(int labelColorWb) {
        this.labelColorWb = labelColorWb;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public ImageFile getLogo() {
        return logo;
    }

    public void setLogo(ImageFile logo) {
        this.logo = logo;
    }

    public ImageFile getHeader() {
        return header;
    }

    public void setHeader(ImageFile header) {
        this.header = header;
    }

    public ImageFile getButton() {
        return button;
    }

    public void setButton(ImageFile button) {
        this.button = button;
    }

    public ImageFile getSplash() {
        return splash;
    }

    public void setSplash(ImageFile splash) {
        this.splash = splash;
    }

    public ImageFile getBackground() {
        return background;
    }

    public void setBackground(ImageFile background) {
        this.background = background;
    }

    public ImageFile getMarker() {
        return marker;
    }

    public void setMarker(ImageFile marker) {
        this.marker = marker;
    }

    /**
     * Null until readLabels has run; after that, the list built from the labels section.
     */
    public List<ServiceData> getServices() {
        return services;
    }

    public void setServices(List<ServiceData> services) {
        this.services = services;
    }
}
