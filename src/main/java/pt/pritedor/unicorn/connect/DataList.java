/*
 * Builds lists of entry objects from the XML held by Globals: labels, requests and list entries
 * from the application document, interest areas from the surveys document. Each method compiles
 * one XPath query and wraps every matching node in its entry type. When the query or a constructor
 * throws, it prints the stack trace and returns the list gathered so far, which may be empty.
 */
package pt.pritedor.unicorn.connect;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.services.InterestEntry;
import pt.pritedor.unicorn.services.ListEntry;
import pt.pritedor.unicorn.services.ProcessData;
import pt.pritedor.unicorn.services.ServiceData;

public class DataList
{
	public static List<ServiceData> get( String incpath )
	{
		List<ServiceData> ret = new ArrayList<>();

		Document xml = Globals.openApplication();

        XPath xPath =  XPathFactory.newInstance().newXPath();

        // With no incpath the top-level labels are returned; otherwise the children of the label
        // whose tag equals incpath, at any depth. The tag is placed between single quotes, so a
        // tag that contains one makes compile throw and the empty list is returned.
        String xp_str = incpath == null ? 
												"/data/labels/label" :
												"//label[@tag='" + incpath + "']/childs/label";

        try
        {
	        XPathExpression xp = xPath.compile( xp_str );
	        NodeList nl = (NodeList)xp.evaluate( xml, XPathConstants.NODESET );

	        for ( int i = 0 ; i < nl.getLength() ; i++ )
	        {
	        	Node node = nl.item( i );
	            ServiceData sd = new ServiceData( node );
	            
	            // Nodes whose isDeath() is true are left out; getListEntries filters the same way,
	            // while getProcesses and getInterests keep every node.
	            if ( !sd.isDeath() )
	            	ret.add( sd );
	        }
        }
        catch ( Exception e )
        {
        	e.printStackTrace();
        }
        
		return ret;
	}

	public static List<ProcessData> getProcesses( String incpath )
	{
		List<ProcessData> ret = new ArrayList<>();

		Document xml = Globals.openApplication();

        XPath xPath =  XPathFactory.newInstance().newXPath();

        String xp_str = "//label[@tag='" + incpath + "']/requests/request";

        try
        {
	        XPathExpression xp = xPath.compile( xp_str );
	        NodeList nl = (NodeList)xp.evaluate( xml, XPathConstants.NODESET );

	        for ( int i = 0 ; i < nl.getLength() ; i++ )
	        {
	        	Node node = nl.item( i );
	            ProcessData ld = new ProcessData( node );
	            ret.add( ld );
	        }
        }
        catch ( Exception e )
        {
        	e.printStackTrace();
        }
		return ret;
	}

	public static List<InterestEntry> getInterests()
	{
		List<InterestEntry> ret = new ArrayList<>();

		// Reads the surveys document, which DataHolder fills from a customerquizes reply.
		Document xml = Globals.openSurveys();

        XPath xPath =  XPathFactory.newInstance().newXPath();

        String xp_str = "/data/areas/area";
        
        try
        {
	        XPathExpression xp = xPath.compile( xp_str );
	        NodeList nl = (NodeList)xp.evaluate( xml, XPathConstants.NODESET );

	        for ( int i = 0 ; i < nl.getLength() ; i++ )
	        {
	        	Node node = nl.item( i );
	            InterestEntry ll = new InterestEntry( node );
	            ret.add( ll );
	        }
        }
        catch ( Exception e )
        {
        	e.printStackTrace();
        }
		return ret;
	}
	
	public static List<ListEntry> getListEntries( String incpath )
	{
		List<ListEntry> ret = new ArrayList<>();

		Document xml = Globals.openApplication();

        XPath xPath =  XPathFactory.newInstance().newXPath();

        String xp_str = "//label[@tag='" + incpath + "']/entries/entry";

        try
        {
	        XPathExpression xp = xPath.compile( xp_str );
	        NodeList nl = (NodeList)xp.evaluate( xml, XPathConstants.NODESET );

	        for ( int i = 0 ; i < nl.getLength() ; i++ )
	        {
	        	Node node = nl.item( i );
	            ListEntry ll = new ListEntry( node );
	            if ( !ll.isDeath() )
	            	ret.add( ll );
	        }
        }
        catch ( Exception e )
        {
        	e.printStackTrace();
        }
		return ret;
	}
}
