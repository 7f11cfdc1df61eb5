/*
 * Holds the app's label tree and a navigation path as shared static state. setAppStructure turns
 * each /data/labels/label node of a DOM document into a ServiceData, starts a new empty path and
 * marks the structure as set; goTo and resetPath use the path list it creates, so it must run
 * first. goTo and goBackInPath push and pop label ids, and getService follows that path down the
 * nested labels.
 */
package pt.pritedor.unicorn.xmlstructureobjects;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.services.ServiceData;

public class XMLAppStructure {
	private static boolean appStructureSet;
	private static ArrayList<String> path;
	private static List<ServiceData> services;
	
	/*
	 * XML Structure methods
	 */
	public static void setAppStructure(Document doc){
		List<ServiceData> sd = new ArrayList<ServiceData>();
		Node label;
		XPath xPath =  XPathFactory.newInstance().newXPath();
		try {
			// A failed query is only printed, and whatever labels were collected, possibly none,
			// are still stored.
			NodeList nodeList = (NodeList) xPath.compile("/data/labels/label").evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < nodeList.getLength(); i++) { 
				label=nodeList.item(i); 
				sd.add(new ServiceData(label));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setServices(sd);
		// Replacing the list discards any earlier navigation.
		path=new ArrayList<String>();
		setAppStructureSet(true);
	}
	
	/*
	 * Getters and Setters
	 */
	public static List<ServiceData> getServices() {
		return services;
	}

	public static void setServices(List<ServiceData> services) {
		XMLAppStructure.services = services;
	}
	
	public static boolean isAppStructureSet() {
		return appStructureSet;
	}

	public static void setAppStructureSet(boolean appStructureSet) {
		XMLAppStructure.appStructureSet = appStructureSet;
	}
	
	/*
	 * Logic
	 */
    public static void goTo(String id) {
        path.add(id);
    }
    
    public static void goBackInPath(){
		if(isAppStructureSet() && path.size()>0)
			path.remove(path.size()-1);
	}
	
    public static void resetPath(){
		path.clear();
	}
    
    /*
     * Walks the path through the nested labels and returns the last matching service;
     * an empty path entry stops the walk.
     */
    public static ServiceData getService() {
		List<ServiceData> services=XMLAppStructure.getServices();
		ServiceData sdRet = null;
    	if(path!=null){
    		for(int i=0;i<path.size();i++){
        		if("".equals(path.get(i))){
        			break;
        		}else if(services!=null){
        			for(ServiceData sd:services){
        				// Ids match as strings. With path ["3","9"], label 3 is found at the top
        				// level and its child 9 is returned. An id with no match leaves the level
        				// unchanged, so the next id is searched at the same level.
        				if(String.valueOf(sd.getId()).equals(path.get(i))){
        					services=sd.getLabels();
        					sdRet=sd;
        					break;
        				}
        			}
        		}
        	}
    	}
    	return sdRet;
    }
}
