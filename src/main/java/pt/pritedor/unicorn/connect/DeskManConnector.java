/*
 * Builds and sends requests to one remote server, with one public method per server operation.
 * Each request method fills a fresh values table with user and device data read from the default
 * shared preferences by addCommonData, then adds a "method" key naming the operation and its own
 * parameters. It then passes that table and a second files table to XmlUtils.toXml, sends the
 * result to the stored server address through the SenderClass singleton, and wraps the reply in a
 * ReturnInfo. Because addCommonData runs first, any key a method puts afterwards replaces the
 * common value of the same name. The only state kept is the server address; preferences are read
 * again on every request.
 */
package pt.pritedor.unicorn.connect;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Hashtable;
import java.util.List;

import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.utils.PreferencesUtil;

/***
 * This is the low level class responsible to call methods from the desk man server
 * it needs to be created on a class instance per server, since it will
 * need to be called with a instance of the right HdServer.
 *
 * It contains methods that directly call the HdServer with the correct
 * verbs
 */



public class DeskManConnector {
	public final static String XML = "xml";
	
	/** The URL where all calls should go */
	private String HdServer;
	/**
	 * Stores the address that every send call in this class goes to. It is not checked here, so a
	 * null or malformed address only shows up when a request is sent.
	 */
	public DeskManConnector(String hdServer) {
		HdServer = hdServer;
	}
	
	/**
	 * Writes 19 fixed keys into the caller's table and replaces any entries already there with
	 * those names, which is why request methods call it before adding their own keys. Preferences
	 * are read on each call, so edits to them apply to the next request without creating a new
	 * connector. A preference that was never set is sent as an empty string.
	 */
	public void addCommonData(Hashtable<String,String> values) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UnicornApplication.getAppContext());
		String username = prefs.getString("key_nome", "");
		// The customer comes from PreferencesUtil rather than straight from the preferences.
		// Request methods that take a customer argument put it afterwards, so the argument wins
		// over this value.
		String customer = PreferencesUtil.getCustomer(UnicornApplication.getAppContext());
        String useraddress = prefs.getString("key_morada", "");
        String usertelefone = prefs.getString("key_telefone", "");
        String useremail = prefs.getString("key_email", "");
        String password = prefs.getString("key_password", "");
        // The stored key_userid value is sent as "imei", while the value from Globals.getImei goes
        // separately as "phoneimei", so the request carries both.
        String imei = prefs.getString("key_userid", "");
        String codpostal = prefs.getString("key_codpostal", "");
        String locpostal = prefs.getString("key_locpostal", "");
        String datan = prefs.getString("key_datan", "");
        String socio = prefs.getString("key_socio", "");
        String militante = prefs.getString("key_militante", "");
        String estrutura = prefs.getString("key_estrutura", "");
        String field1 = prefs.getString("key_field1", "");
        String field2 = prefs.getString("key_field2", "");
        String field3 = prefs.getString("key_field3", "");
        String field4 = prefs.getString("key_field4", "");
        // Every value passes through toNull because Hashtable.put throws NullPointerException on a
        // null value.
        values.put("username",toNull(username));
        values.put("useraddress",toNull(useraddress));
        values.put("usertelefone",toNull(usertelefone));
        values.put("useremail",toNull(useremail));
        values.put("customer",toNull(customer));
        values.put("imei",toNull(imei));
        values.put("phoneimei",toNull(Globals.getImei()));
        values.put("codpostal",toNull(codpostal));
        values.put("locpostal",toNull(locpostal));
        values.put("datan",toNull(datan));
        values.put("socio",toNull(socio));
        values.put("militante",toNull(militante));
        values.put("estrutura",toNull(estrutura));
        values.put("field1",toNull(field1));
        values.put("field2",toNull(field2));
        values.put("field3",toNull(field3));
        values.put("field4",toNull(field4));
        values.put("password",toNull(password));

        // Read from the JVM system property on each call rather than from preferences.
        values.put("os", toNull(System.getProperty("os.name")));//fixed data
	}

	/**
	 * The customer argument replaces the customer that addCommonData took from preferences. The
	 * files table stays empty, as it does in every request method except CreateRequest.
	 */
	public ReturnInfo ResendConfirmationEMail(String customer) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();
		addCommonData(values);
        values.put("method","resendconfirmationmail");
        values.put("customer",toNull(customer));
        // Same send path as every request method: build the XML from both tables, post it to the
        // stored address, and wrap the raw reply. An exception from any step reaches the caller,
        // as the throws clause allows.
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}


	public ReturnInfo CustomerSplash(String customer, String oldid) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();	
		addCommonData(values);
        values.put("method","customersplash");
        values.put("customer",toNull(customer));
        values.put("oldid",toNull(oldid));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
	
	public ReturnInfo GetAreas(String customer) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();	
		addCommonData(values);
        values.put("method","loadareas");
        values.put("customer",toNull(customer));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
	
	/**
	 * The config flag is reduced to two values: null or "n" gives "n", and anything else gives
	 * "s". For example, "y" and "" both become "s".
	 */
	public ReturnInfo CustomerInfo(String customer, String config) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();	
		addCommonData(values);
        values.put("method","customerinfo");
        values.put("customer",toNull(customer));
        values.put("config",(config==null||"n".equals(config))?"n":"s"	);
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
	
	public ReturnInfo ConfigInfo(String customer) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();	
		addCommonData(values);
        values.put("method","configinfo");
        values.put("customer",toNull(customer));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}

    /**
     * Sent to the server under the operation name "getconsent".
     */
    public ReturnInfo getCustomerPolicy(String customer) throws Exception{
        Hashtable<String,String> values = new Hashtable<String,String>();
        Hashtable<String,String> files = new Hashtable<String,String>();
        addCommonData(values);
        values.put("method","getconsent");
        values.put("customer",toNull(customer));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
    }

	public ReturnInfo LoadQuizInfo(String customer,String areas) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();	
		addCommonData(values);
        values.put("method","loadquizinfo");
        values.put("customer",toNull(customer));
        values.put("areas",toNull(areas));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
	
	public ReturnInfo LoadQuizOpenedInfo(String customer,String areas) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();	
		addCommonData(values);
        values.put("method","loadquizopenedinfo");
        values.put("customer",toNull(customer));
        values.put("areas",toNull(areas));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
	
	
	
	
	/**
	 * Sends the same operation name as LoadQuizInfo. The request differs only in carrying the quiz
	 * identifier under "id" instead of an "areas" key.
	 */
	public ReturnInfo LoadQuiz(String customer,String quidentifier) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();	
		addCommonData(values);
        values.put("method","loadquizinfo");
        values.put("customer",toNull(customer));
        values.put("id",toNull(quidentifier));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));	
	}
	
	public ReturnInfo LoadQuestion(String customer,String quid) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();	
		addCommonData(values);
        values.put("method","loadquestion");
        values.put("customer",toNull(customer));
        values.put("id",toNull(quid));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
	
	/**
	 * Sends the question id, the option id and the answer value under "quid", "optid" and "value".
	 * Null arguments are sent as empty strings.
	 */
	public ReturnInfo SaveAnswer(String customer,String quid, String optid, String value) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();	
		addCommonData(values);
        values.put("method","saveanswer");
		values.put("customer",toNull(customer));
        values.put("quid",toNull(quid));
        values.put("optid",toNull(optid));
        values.put("value",toNull(value));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}

	/**
	 * Same keys as SaveAnswer, sent under the contest operation name.
	 */
	public ReturnInfo SaveAnswerContest(String customer,String quid, String optid, String value) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();	
		addCommonData(values);
        values.put("method","saveanswercontest");
		values.put("customer",toNull(customer));
        values.put("quid",toNull(quid));
        values.put("optid",toNull(optid));
        values.put("value",toNull(value));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
	
	/**
	 * Sends only the question id, with no option or value.
	 */
	public ReturnInfo GiveUpContest(String customer,String quid) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();	
		addCommonData(values);
        values.put("method","giveupanswercontest");
		values.put("customer",toNull(customer));
        values.put("quid",toNull(quid));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
		
	/**
	 * The mode string is sent as given, with null sent as an empty string.
	 */
	public ReturnInfo LoadQuizList(String customer,String areas,String mode) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();	
		addCommonData(values);
        values.put("method","loadquizlist");
        values.put("customer",toNull(customer));
        values.put("areas",toNull(areas));
        values.put("mode",toNull(mode));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));	
	}

	public ReturnInfo LoadContestList(String customer,String areas) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();	
		addCommonData(values);
        values.put("method","loadcontestlist");
        values.put("customer",toNull(customer));
        values.put("areas",toNull(areas));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
	
	public ReturnInfo LoadContestQuestion(String customer,String quid) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();	
		addCommonData(values);
        values.put("method","loadcontestquestion");
        values.put("customer",toNull(customer));
        values.put("id",toNull(quid));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
	
	public ReturnInfo ValidateEntity(String customer) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();	
		addCommonData(values);
        values.put("method","validateentity");
        values.put("customer",toNull(customer));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
	
	public ReturnInfo CustomerQuizes(String customer) throws Exception {
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();	
		addCommonData(values);
        values.put("method","loadquizes");
        values.put("customer",toNull(customer));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
		
	}
	
	
	
	/**
	 * Takes no customer argument, so the customer comes only from addCommonData. The title and
	 * fields are not passed through toNull, so a null in either makes Hashtable.put throw
	 * NullPointerException. The filenames and mimes lists are read by the same index as data, so
	 * each needs at least data.size() entries or get throws IndexOutOfBoundsException. For
	 * example, two attachments produce filecount=2 plus fname0, fmime0, file0, fname1, fmime1 and
	 * file1.
	 */
	public ReturnInfo CreateRequest(String title,String description,String fields,long type,double lat,double lng,List<String> filenames, List<String> mimes, List<byte[]> data) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();	
		addCommonData(values);
		values.put("method","createrequest");
        values.put("title",title);
        // The description and the fields string go into the files table, not values, so toXml
        // receives them separately. A null description is sent as an empty string.
        files.put("description",(description==null)?"":description);
        files.put("data",fields);
        // Numbers become text through string concatenation, which uses Long.toString and
        // Double.toString. So lat 38.7 gives "38.7", but 0.0001 gives "1.0E-4".
        values.put("type",""+type);
        values.put("lat",""+lat);
        values.put("lon",""+lng);
        values.put("filecount",""+data.size());
        for(int i=0;i<data.size();i++) {
            values.put("fname"+i,filenames.get(i));
            values.put("fmime"+i,mimes.get(i));
            // Each byte array is turned into a string by XmlUtils.serialize before it is stored as
            // a value.
            values.put("file"+i,XmlUtils.serialize(data.get(i)));
        }
		return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
	
	
	/**
	 * The areas go under the key "data", with null sent as an empty string. page and pagesize are
	 * sent as decimal strings under "page" and "length".
	 */
	public ReturnInfo LoadNews(String customer,String areas,int page,int pagesize,String type) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();
		addCommonData(values);
        values.put("method","getnews");
        values.put("customer",toNull(customer));
        values.put("data",(areas==null)?"":areas);
        values.put("page",""+page);
        values.put("length",""+pagesize);
        // An empty type leaves the "type" key out entirely. A null type throws
        // NullPointerException from equals before anything is sent.
        if (!type.equals("")) values.put("type",toNull(type));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
	
	/**
	 * Takes no customer argument, so the customer comes only from preferences.
	 */
	public ReturnInfo LoadNew(String idnew) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();
		addCommonData(values);
	    values.put("method","getnew");
	    values.put("id",toNull(idnew));
	    return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
	
	
	
	public ReturnInfo LoadDescripts(String customer,String descid) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();
		addCommonData(values);
        values.put("method","loaddescripts");
        values.put("customer",toNull(customer));
        values.put("id",toNull(descid));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
	
	/**
	 * The areas string is sent under "data", the same key LoadNews uses for areas.
	 */
	public ReturnInfo savePrefs(String customer,String areas) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();
		addCommonData(values);
        values.put("method","saveprefs");
        values.put("customer",toNull(customer));
        values.put("data",toNull(areas));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}

	public ReturnInfo ListRequests(String customer) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();
		addCommonData(values);
        values.put("method","listrequests");
        values.put("customer",toNull(customer));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
	/**
	 * Identifies the request by "rid". The same key is used by CommentRequest.
	 */
	public ReturnInfo DetailRequest(String customer,String rid) throws Exception{
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();
		addCommonData(values);
        values.put("method","detailrequest");
        values.put("customer",toNull(customer));
        values.put("rid",toNull(rid));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
	
	
	/**
	 * The comment text is sent as a plain value, with null sent as an empty string.
	 */
	public ReturnInfo CommentRequest(String customer,String rid,String comment) throws Exception {
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();
		addCommonData(values);
        values.put("method","commentrequest");
        values.put("customer",toNull(customer));
        values.put("rid",toNull(rid));
        values.put("comment",toNull(comment));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	
	}
	
	/**
	 * Declares no checked exceptions. This compiles only because the toXml and send calls used
	 * here declare none, so a failure can reach the caller only as an unchecked exception.
	 */
	public ReturnInfo LoadLandmarkTypes(String customer) {
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();
		addCommonData(values);
	    values.put("method","loadclasselocal");
	    values.put("customer",toNull(customer));
	    return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}
	
	/**
	 * The landmark class is sent under the key "classe".
	 */
	public ReturnInfo LoadLandmarks(String customer,String landmarkclass) {
		Hashtable<String,String> values = new Hashtable<String,String>();
		Hashtable<String,String> files = new Hashtable<String,String>();
		addCommonData(values);
	    values.put("method","loadlocais");
	    values.put("customer",toNull(customer));
	    values.put("classe",toNull(landmarkclass));
	    return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));
	}

    /**
     * The file name is sent as "id" with the operation name "loadfile". The reply comes back in
     * the same ReturnInfo wrapper as every other request.
     */
    public ReturnInfo GetImage(String filename) throws Exception {
        Hashtable<String,String> values = new Hashtable<String,String>();
        Hashtable<String,String> files = new Hashtable<String,String>();
        addCommonData(values);
        values.put("method","loadfile");
        values.put("id",toNull(filename));
        return new ReturnInfo(SenderClass.getInstance().send(HdServer, XmlUtils.toXml(values, files)));

    }
	/**
	 * Turns null into an empty string and returns any other string unchanged, including an empty
	 * one, so a null and an empty argument look the same in the request.
	 */
	private String toNull(String value) {
		return value == null ? "" : value;
	}
}
