/*
 * Converts string maps to a flat XML document, moves files to and from byte arrays, and turns
 * bytes into Base64 text and back. toXml streams SAX events through a JAXP transformer into a
 * StringWriter, so the text is produced as elements are emitted. readFile and writeFile report
 * failures by printing and returning null or false instead of throwing. serialize and deserialize
 * use Android's Base64 with default flags, so the encoded text carries line breaks that decode
 * accepts; DBHelper uses this pair to keep images in text columns.
 */
package pt.pritedor.unicorn.connect;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.helpers.AttributesImpl;

public class XmlUtils {
	public static String toXml(Hashtable<String, String> ht) {
		return toXml( ht, null );
	}
	/**
	 * Builds a root Data element with one child per key, named after the key; plain entries come
	 * first with escaped text, then cdata entries wrapped in CDATA sections. Hashtable key order
	 * is unspecified, so children do not follow insertion order. Example: ht {a=1} and cdata
	 * {b=x<y} give Data containing a with text 1, then b with a CDATA section holding x<y.
	 */
	public static String toXml(Hashtable<String, String> ht, Hashtable<String, String> cdata) {	
		StringWriter strw = new StringWriter();
		try { 
			StreamResult streamResult = new StreamResult(strw);
		    SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
		    TransformerHandler hd = tf.newTransformerHandler();
		    Transformer serializer = hd.getTransformer();
		    // Output is declared as UTF-8 and written indented.
		    serializer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
		    serializer.setOutputProperty(OutputKeys.INDENT,"yes");
		    hd.setResult(streamResult);
		
		    hd.startDocument();
		    AttributesImpl atts = new AttributesImpl();
		    
		    hd.startElement("","","Data",atts);
		    if ( ht != null ) {
			    for ( String key : ht.keySet() ) {
			    	// One attribute object is reused for every element, so it is cleared to keep
			    	// each child free of attributes.
			    	atts.clear();
			    	hd.startElement("","",key,atts);	
		    		String value = ht.get(key);
		    		// A null value yields an empty element rather than a failure.
		    		if ( value == null ) {
		    			value = "";
		    		}
		    		hd.characters(value.toCharArray(), 0, value.length()  );

					hd.endElement("","",key);
			    }
		    }
		    if ( cdata != null ) {
			    for ( String key : cdata.keySet() ) {
			    	atts.clear();
			    	hd.startElement("","",key,atts);	
		    		String value = cdata.get(key);
		    		if ( value == null ) {
		    			value = "";
		    		}
		    		// The CDATA events around the characters make the serializer write the value
		    		// unescaped inside a CDATA section.
		    		hd.startCDATA();
		    		hd.characters(value.toCharArray(), 0, value.length()  );
		    		hd.endCDATA();

					hd.endElement("","",key);
			    }
		    }
		    hd.endElement("","","Data");
		    hd.endDocument();
		    
		} catch(Exception e) {
			// A failure is only printed; the method still returns whatever had been written, which
			// may be partial or empty.
			e.printStackTrace();
		}
			    
	    return strw.toString();
	}
	
    public static byte[] readFile(String file) {
    	return readFile( new File(file) );
    }
    public static byte[] readFile(File f) {
        try{
            // Open file
            FileInputStream fstream = new FileInputStream(f);

            // The buffer is sized from the file length, cast to int.
            byte[] res = new byte[(int) f.length()];
			fstream.read( res );
            //Close the input stream
            fstream.close();

            return res;
        }catch (FileNotFoundException e) {
            //Catch exception if any
            System.out.println("File not found" + e);
        }catch (IOException e) {
            //Catch exception if any
            System.out.println("Exception while reading the file " + e);
        }
        // Null tells the caller the file was missing or could not be read.
        return null;
    }	
    public static boolean writeFile(byte[] data, String file) {
        // try-with-resources closes the stream on every path; true is returned only after the
        // whole array is written.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
            return true;
        } catch (FileNotFoundException ex) {
            System.out.println("FileNotFoundException : " + ex);
        } catch (IOException ioe) {
            System.out.println("IOException : " + ioe);
        }
        return false;		
    }
    
    public static String serialize( byte [] data ) {
    	return new String(Base64.encode(data, Base64.DEFAULT));
    }
    public static byte [] deserialize( String data ) {
    	return Base64.decode(data, Base64.DEFAULT);
    }    
    
    public static void main(String[] args) {
		// Round trip: reads a file, encodes and decodes it, then writes the result to a second
		// file that should match the first byte for byte.
		byte[] file = readFile( "d:\\esb\\caderno.pdf" );
		String str = serialize(file);
		byte[] des = deserialize(str);
		writeFile(des,"d:\\esb\\cadernoback.pdf");
	}    
}
