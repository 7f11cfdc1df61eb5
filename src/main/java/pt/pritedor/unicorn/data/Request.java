/*
 * Represents one request that is built from form fields, stored locally through DBHelper and sent
 * through DataComm. Its field values travel as XML: build writes them under a data root after a
 * version element, save stores that text in the requests table, and setData parses it back into
 * FieldValue objects when DBHelper reloads a row. The id is the local row id assigned by save.
 */
package pt.pritedor.unicorn.data;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.services.FieldValue;
import pt.pritedor.unicorn.services.ProcessDataFields;

public class Request implements Serializable {

	private long id;
	private Long type;
	private String title;
	private String description;
	
	private Timestamp created;
	private Timestamp sentDate;
	
	private List<String> files;
	private String stype;
	private double latitude;
	private double longitude;

	private List<FieldValue> fields;
	
	public Request() {
		 fields = new ArrayList<FieldValue>();
	}
	public void send(Context c) {

		// The application context is passed on rather than c; the payload is the XML from build,
		// so the fields must be set beforehand.
		DataComm.sendOcorrencia(UnicornApplication.getAppContext(),
				id, 
				type, 
				stype, 
				title, 
				description, 
				build(), 
				files, 
				latitude, 
				longitude);
	}

	public void save(boolean gps) {
		DBHelper db = DBHelper.get();
		// With gps true the current fix from Globals is stored; with false the zeros passed in are
		// not written. The id returned by the insert replaces any previous id.
		id = db.createRequest(type, stype, title , description, build(), files, gps ? Globals.getGps().getLocation().getLatitude() : 0, gps ? Globals.getGps().getLocation().getLongitude() : 0 , gps );
	}
	
	/**
	 * Builds the XML by hand: titles and values pass through htmlEncode so characters such as <
	 * and & are escaped, while id and tag are appended as they are. Example: a field with title
	 * A&B and values [x] gives a field whose title reads A&amp;B and whose values hold one value
	 * x.
	 */
	public String build() {
		StringBuffer res = new StringBuffer();
		res.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		res.append("<data>");
		
		res.append("\t\t<version>");
		res.append("1.5");
		res.append("</version>\n");	
		
		for ( FieldValue p : fields ) {
			res.append("\t<field>\n");
			
			res.append("\t\t<id>");
			res.append( p.getId() );
			res.append("</id>\n");			

			res.append("\t\t<title>");
			res.append( TextUtils.htmlEncode( p.getTitle() ) );
			res.append("</title>\n");
			
			res.append("\t\t<tag>");
			res.append( p.getTag() );
			res.append("</tag>\n");
			
			res.append("\t\t<values>");
			res.append("\n");
			
			for ( String val : p.getValues() ) {
				res.append("\t\t\t<value>");
				res.append(TextUtils.htmlEncode(val));
				res.append("</value>\n");
			}
			res.append("\t\t</values>");
			res.append("\n");
			res.append("\t</field>\n");
		}
		
		res.append("</data>\n");		
		return res.toString();
	}
	
	public void setData(String data) {
		// Parsed fields are appended to the existing list rather than replacing it; a parse
		// failure is printed and keeps the fields gathered so far.
		Document doc = ProcessXml.getDocumentFromXmlString(data);
		try {
			XPath xpath = XPathFactory.newInstance().newXPath();
			// Only field elements directly under the data root are read; the version element is
			// not checked.
			NodeList nodes = (NodeList)xpath.compile("/data/field").evaluate(doc, XPathConstants.NODESET); 
			for (int i=0;i<nodes.getLength();i++) {
				Node node = nodes.item(i);
				fields.add( new FieldValue( node ) ); 
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setFieldData( List<ProcessDataFields> fields ) {
		// Unlike setData, this replaces the list with a new one built from each ProcessDataFields'
		// id, title, tag and values.
		this.fields = new ArrayList<FieldValue>();
		for ( ProcessDataFields f : fields ) {
			this.fields.add(new FieldValue(f.getId(), f.getTitle(), f.getTag(), f.getValues()));
		}

	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<String> getFiles() {
		return files;
	}

	public void setFiles(List<String> files) {
		this.files = files;
	}

	
	public Timestamp getCreated() {
		return created;
	}
	public void setCreated(Timestamp created) {
		this.created = created;
	}
	
	public Timestamp getSentDate() {
		return sentDate;
	}

	public void setSentDate(Timestamp sentDate) {
		this.sentDate = sentDate;
	}

	public String getStype() {
		return stype;
	}

	public void setStype(String stype) {
		this.stype = stype;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public List<FieldValue> getFields() {
		return fields;
	}
	public void setFields(List<FieldValue> fields) {
		this.fields = fields;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
