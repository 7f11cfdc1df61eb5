/*
 * Holds one contest question read from an XML node. The Node constructor reads each child value by
 * tag name through ProcessXml.get and hands it to the matching setter. It turns the repeatable and
 * answered flags into booleans and the time limit into an int. The icon and background come from
 * the first file element under icon and background when one exists, and otherwise stay null. The
 * no-argument constructor leaves strings and images null, flags false and the time limit 0, for
 * filling through the setters.
 */
package pt.pritedor.unicorn.objects;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.services.ImageFile;

public class ContestQuestion {

    String questionid,questionname,description;
    String contestname, contestid;
    String areaid, areaname;
    /**
     * Stays 0 when the XML has no usable timelimit value, because the constructor only overwrites
     * it after a successful parse.
     */
    int timelimit=0;
    String difficulty;
    String type;
    /**
     * Either image may be null when the XML has no matching file element, so callers of the
     * getters must handle null.
     */
    private ImageFile icon, background;
    private boolean answered,repeatable;

    public ContestQuestion() {
    }

    public ContestQuestion(Node questionNode) {

        setQuestionid(ProcessXml.get(questionNode, "id"));
        setQuestionname(ProcessXml.get(questionNode, "title"));
        setDescription(ProcessXml.get(questionNode, "description"));
        setAreaid(ProcessXml.get(questionNode, "areaid"));
        setAreaname(ProcessXml.get(questionNode, "area"));
        setContestname(ProcessXml.get(questionNode, "contest"));
        setContestid(ProcessXml.get(questionNode, "contestid"));
        // Only "s" in either letter case sets the flag; any other text, including an empty value,
        // gives false. The answered flag below follows the same rule.
        setRepeatable("s".equalsIgnoreCase(ProcessXml.get(questionNode, "repeatable")));
        setAnswered("s".equalsIgnoreCase(ProcessXml.get(questionNode, "answered")));

        // An empty value skips parsing and keeps the time limit at 0. "30" gives 30, while "abc"
        // throws NumberFormatException, which is caught and printed, so the limit also stays 0.
        if(!ProcessXml.get(questionNode, "timelimit").equals("")){
            try {
                setTimelimit(Integer.parseInt(ProcessXml.get(questionNode, "timelimit")));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        setDifficulty(ProcessXml.get(questionNode, "difficulty"));
        setType(ProcessXml.get(questionNode, "type"));

        // Only the first file node under icon is used; a null or empty list leaves icon null.
        NodeList iconList = ProcessXml.getNodeList(questionNode,"icon/file");

        if (iconList != null && iconList.getLength() > 0) {
            icon=new ImageFile(iconList.item(0));
        }

        // Same rule as the icon: the first background file node, or null when none is present.
        NodeList backgroundList = ProcessXml.getNodeList(questionNode,"background/file");

        if (backgroundList != null && backgroundList.getLength() > 0) {
            background=new ImageFile(backgroundList.item(0));
        }
    }

    public String getQuestionid() {
        return questionid;
    }

    public void setQuestionid(String questionid) {
        this.questionid = questionid;
    }

    public String getQuestionname() {
        return questionname;
    }

    public void setQuestionname(String questionname) {
        this.questionname = questionname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContestid() {
        return contestid;
    }

    public void setContestid(String contestid) {
        this.contestid = contestid;
    }

    public String getContestname() {
        return contestname;
    }

    public void setContestname(String contestname) {
        this.contestname = contestname;
    }

    public String getAreaid() {
        return areaid;
    }

    public void setAreaid(String areaid) {
        this.areaid = areaid;
    }

    public String getAreaname() {
        return areaname;
    }

    public void setAreaname(String areaname) {
        this.areaname = areaname;
    }

    public int getTimelimit() {
        return timelimit;
    }

    public void setTimelimit(int timelimit) {
        this.timelimit = timelimit;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ImageFile getIcon() {
        return icon;
    }

    public void setIcon(ImageFile icon) {
        this.icon = icon;
    }

    public ImageFile getBackground() {
        return background;
    }

    public void setBackground(ImageFile background) {
        this.background = background;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public void setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
    }
}
