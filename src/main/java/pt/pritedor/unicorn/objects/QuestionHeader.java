/*
 * Question summary built from a list of XML nodes. The constructor scans the list, and for each
 * element whose tag matches a known name, it parses the text of its first child into the matching
 * field. Text nodes, comments and unknown tags are skipped. Absent tags leave the defaults of 0,
 * null and false, and a tag that appears twice keeps its later value.
 */
package pt.pritedor.unicorn.objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QuestionHeader {

    int areaid;
    String areaname;
    int questionid;
    String questionname;
    boolean urgent,longrun;
    int timelimit=0;
    String difficulty;

    public QuestionHeader(NodeList headerList) {

        for(int i=0; i< headerList.getLength();i++){

            //por cada no, atribuir a uma variavel

            Node n = headerList.item(i);
            // Only element nodes are handled, so whitespace text between tags in the list is
            // ignored.
            if (n instanceof Element) {

                switch(n.getNodeName()){
                    case "areaid":
                        // Non-numeric text throws NumberFormatException, which is not caught here,
                        // so it ends construction. An element with no child has no first child
                        // whose value could be read.
                        setAreaid(Integer.parseInt(n.getFirstChild().getNodeValue()));
                        break;
                    case "areaname":
                        setAreaname(n.getFirstChild().getNodeValue());
                        break;
                    case "questionid":
                        setQuestionid(Integer.parseInt(n.getFirstChild().getNodeValue()));
                        break;
                    case "questionname":
                        setQuestionname(n.getFirstChild().getNodeValue());
                        break;
                    case "urgent":
                        // Boolean.parseBoolean gives true only for "true" in any letter case; "1",
                        // "s" or "yes" give false. The longrun flag below follows the same rule.
                        setUrgent(Boolean.parseBoolean(n.getFirstChild().getNodeValue()));
                        break;
                    case "longrun":
                        setLongrun(Boolean.parseBoolean(n.getFirstChild().getNodeValue()));
                        break;
                    case "timelimit":
                        setTimelimit(Integer.parseInt(n.getFirstChild().getNodeValue()));
                        break;
                    case "difficulty":
                        setDifficulty(n.getFirstChild().getNodeValue());
                        break;
                }
            }
        }
    }

    public int getAreaid() {
        return areaid;
    }

    public void setAreaid(int areaid) {
        this.areaid = areaid;
    }

    public String getAreaname() {
        return areaname;
    }

    public void setAreaname(String areaname) {
        this.areaname = areaname;
    }

    public int getQuestionid() {
        return questionid;
    }

    public void setQuestionid(int questionid) {
        this.questionid = questionid;
    }

    public String getQuestionname() {
        return questionname;
    }

    public void setQuestionname(String questionname) {
        this.questionname = questionname;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public boolean isLongrun() {
        return longrun;
    }

    public void setLongrun(boolean longrun) {
        this.longrun = longrun;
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
}
