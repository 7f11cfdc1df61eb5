/*
 * Runs the app's server exchanges through a DeskManConnector built for
 * UnicornApplication.getServer(). sendOcorrencia works on the calling thread and reports only
 * through SendNotification. Every other public method does its work on a new Thread, and all but
 * giveUpConstest report through ICommFeedback.CommCall(mode, ok, text) on that background thread,
 * not the caller's. Read-style calls go through getDataFromServer or the hand-written
 * getServerData: each successful reply is stored with CachedData, and that cache is the fallback
 * when there is no network, the server refuses, or the call throws. Write-style calls report
 * directly with no cache.
 */
package pt.pritedor.unicorn.connect;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.cache.CachedData;
import pt.pritedor.unicorn.data.DBHelper;
import pt.pritedor.unicorn.notification.SendNotification;
import pt.pritedor.unicorn.utils.FileUtils;
import pt.pritedor.unicorn.utils.NetworkUtils;
import pt.pritedor.unicorn.utils.PreferencesUtil;

public class DataComm
{
	/**
	 * Sends a new request with its attachments; idfolha is the local row that receives the server
	 * id when the server accepts it, and stype and title are only used for the notification shown
	 * afterwards.
	 */
	public static void sendOcorrencia( Context context, long idfolha, long idlabel, String stype, String title, String description, String fields, List<String> attachments_filenames, double lat, double lng )
	{
		DeskManConnector dmc = new DeskManConnector( UnicornApplication.getServer() );
		
		// Three parallel lists with one entry per attachment at the same index: the bare file
		// name, its MIME type and its bytes.
		List<String> filenames = new ArrayList<>();
		List<String> mimetypes = new ArrayList<>();
		List<byte[]> filesb64 = new ArrayList<>();

		// A null attachment list sends the request with all three lists empty.
		if ( attachments_filenames != null )
		{
			for ( String filename : attachments_filenames )
			{
				String fname = filename;
				// keep only the part after the last path separator
				while (fname != null && fname.indexOf( "/" ) >= 0) fname = fname.substring( fname.indexOf( "/" ) + 1 );
				// For 'dir/sub/photo.jpg' the loop cuts to 'sub/photo.jpg' and then 'photo.jpg';
				// only this short name is sent, while the MIME lookup and the file read below
				// still use the full path.
				filenames.add( fname );
                mimetypes.add( FileUtils.getMimeType( filename ) );
                filesb64.add( XmlUtils.readFile( filename ) );
			}
		}
		
		try
		{
	        ReturnInfo ri = dmc.CreateRequest( title, description, fields, idlabel, lat, lng, filenames, mimetypes, filesb64 );
	
			// isUnsent marks a reply that never reached the server; that case and a reply not
			// starting with OK both end in the same error notification, and the local row gets no
			// server id.
			if ( !ri.isUnsent() )
			{
		       	if (ri.getOriginal().startsWith( "OK" ))
		       	{
		       		// The server id follows a three-character prefix, so a reply such as 'OK:123'
		       		// gives '123'; that id is stored on the local row and shown in the success
		       		// notification.
		       		String rid = ri.getOriginal().substring(3);
		       		DBHelper.get().updateRequest( idfolha, rid );
		       		Log.e( "NO ERROR SENDING", "not a single error" );
		       		SendNotification.get().send( UnicornApplication.getAppContext(), 0L, title, rid, stype );
                }
		       	else
                {
		       		SendNotification.get().senderror( UnicornApplication.getAppContext(), 0L, title, "", stype );
                }
			}
			else
            {
		       	SendNotification.get().senderror( UnicornApplication.getAppContext(), 0L, title, "", stype );
            }
		}
		catch ( Exception e )
		{
			// Failures from the connector, the database update or the success notification all end
			// here and produce the error notification.
			Log.e( "ERROR SENDING", e.toString() );
			e.printStackTrace();
			SendNotification.get().senderror( UnicornApplication.getAppContext(), 0L, title, "", stype );
		}
	}

	/**
	 * Fetches one of four data sets chosen by mode, which must be customerinfo, configinfo,
	 * customerquizes or validateinfo, using the same cache fallback as getDataFromServer but with
	 * the mode choice written out by hand.
	 */
	public static void getServerData( final ICommFeedback feedback_to, final String mode, final String customer, final String areas )
	{
		new Thread()
		{
	        @Override
	        public void run()
	        {
	    		CachedData cd = null;
	    		// Only customerinfo also keys its cache on the areas; a null areas becomes empty
	    		// text for the cache but is passed to the server unchanged.
	    		if ( "customerinfo".equals( mode ) ) cd = new CachedData( mode, customer, areas == null ? "" : areas );
	    		if ( "configinfo".equals( mode ) ) cd = new CachedData( mode, customer );
	    		if ( "customerquizes".equals( mode ) ) cd = new CachedData( mode, customer );
	    		if ( "validateinfo".equals( mode ) ) cd = new CachedData( mode, customer );
				
				boolean ok = false;
				String ret;
				
			    DeskManConnector dmc = new DeskManConnector( UnicornApplication.getServer() );
			    
			    // Offline: answer from the cache, with ok true only when cached data was found;
			    // otherwise the caller gets a fixed no-connection message.
			    if ( !NetworkUtils.networkAvailable() )
			    {
			    	ret = cd.readData();
			    	ok = cd.isLoaded();
			    	if ( !cd.isLoaded() ) ret = "Sem Ligação à Internet";
			    }
			    else
			    {
			    	ReturnInfo ri;
					try
					{
						ri = null;
						if ( "customerinfo".equals( mode ) ) ri = dmc.CustomerInfo( customer, areas );
						if ( "configinfo".equals( mode ) ) ri = dmc.ConfigInfo( customer );
						if ( "customerquizes".equals( mode ) ) ri = dmc.CustomerQuizes( customer );
						if ( "validateinfo".equals( mode ) ) ri = dmc.ValidateEntity( customer );
						// A successful reply is trimmed of its first three characters and written
						// to the cache before being reported.
						if ( ri.isOk() )
						{
							ok = ri.isOk();
							
				        	ret = ri.getOriginal().substring( 3 );
				        	
				        	cd.writeData( ret );
							
					    	ok = ri.isOk();
					    	ret = ri.isOk() ? ret : ri.getOriginal();
						}
						else
						{
					    	// A refused reply falls back to the cache just like the offline case,
					    	// with its own message when nothing is cached.
					    	ret = cd.readData();
					    	ok = cd.isLoaded();
					    	if ( !cd.isLoaded() ) ret = "Dados não recebidos";
						}
					}
					catch ( Exception e )
					{
				    	// Exceptions fall back to the cache too, with a third message, so the
				    	// caller can tell the three failure kinds apart only when no cache exists.
				    	ret = cd.readData();
				    	ok = cd.isLoaded();
				    	if ( !cd.isLoaded() ) ret = "Server Offline";
					}
			    }
				// The mode is echoed back so one ICommFeedback can tell apart several requests it
				// started.
				feedback_to.CommCall( mode, ok, ret );
	        }
	    }.start();
	}

	public static void getCustomerSplash( final ICommFeedback feedback_to, final String customer, final String id )
	{
		getDataFromServer( feedback_to, new myLocalLoader()
		{
			@Override
			public ReturnInfo execute( DeskManConnector dmc ) throws Exception
			{
				// Concatenating with an empty string turns a null id into the text 'null', both
				// for the request and for the cache parameters.
				return dmc.CustomerSplash( customer, "" + id );
			}
		}, "customersplash", customer, "" + id );
	}
	
	public static void getCustomerAreas( final ICommFeedback feedback_to, final String customer )
	{
		getDataFromServer( feedback_to, new myLocalLoader()
		{
			@Override
			public ReturnInfo execute( DeskManConnector dmc ) throws Exception
			{
				return dmc.GetAreas( customer );
			}
		}, "loadareas", customer );
	}
	
	public static void getQuizInfo( final ICommFeedback feedback_to, final String customer )
	{
		// The areas are read from preferences once, on the caller's thread, and the same value
		// feeds both the request and the cache parameters.
		final String areas = PreferencesUtil.getInterestsFiltered( UnicornApplication.getAppContext() );
		getDataFromServer( feedback_to, new myLocalLoader()
		{
			@Override
			public ReturnInfo execute( DeskManConnector dmc ) throws Exception
			{
				return dmc.LoadQuizInfo( customer, areas );
			}
		}, "loadquizinfo", customer, areas );
	}

	public static void getQuizOpenedInfo( final ICommFeedback feedback_to, final String customer )
	{
		final String areas = PreferencesUtil.getInterestsFiltered( UnicornApplication.getAppContext() );
		getDataFromServer( feedback_to, new myLocalLoader()
		{
			@Override
			public ReturnInfo execute( DeskManConnector dmc ) throws Exception
			{
				return dmc.LoadQuizOpenedInfo( customer, areas );
			}
		}, "loadquizopenedinfo", customer, areas );
	}
	
	public static void getQuizList( final ICommFeedback feedback_to, final String customer, final String mode )
	{
		final String areas = PreferencesUtil.getInterestsFiltered( UnicornApplication.getAppContext() );
		getDataFromServer( feedback_to, new myLocalLoader()
		{
			@Override
			public ReturnInfo execute( DeskManConnector dmc ) throws Exception
			{
				// The mode argument is the list type sent to the server and is appended to the
				// cache parameters, while the mode reported back is always 'loadquizlist'.
				return dmc.LoadQuizList( customer, areas, mode );
			}
		}, "loadquizlist", customer, areas, mode );
	}
	
	public static void getPolicy( final ICommFeedback feedback_to, final String customer )
	{
		getDataFromServer( feedback_to, new myLocalLoader()
		{
			@Override
			public ReturnInfo execute( DeskManConnector dmc ) throws Exception
			{
				return dmc.getCustomerPolicy( customer );
			}
		}, "getconsent", customer );
	}

	/**
	 * Reuses LoadQuizList with the category id in place of the areas and the fixed type 'TP';
	 * category 12 gives the areas text '12', and a null category gives 'null'.
	 */
	public static void getQuizListByCategory( final ICommFeedback feedback_to, final String customer, final Long category )
	{
		getDataFromServer( feedback_to, new myLocalLoader()
		{
			@Override
			public ReturnInfo execute( DeskManConnector dmc ) throws Exception
			{
				return dmc.LoadQuizList( customer, "" + category, "TP" );
			}
		}, "loadquizlist", customer, "" + category, "TP" );
	}

	public static void getQuestion( final ICommFeedback feedback_to, final String customer, final String quid )
	{
		getDataFromServer( feedback_to, new myLocalLoader()
		{
			@Override
			public ReturnInfo execute( DeskManConnector dmc ) throws Exception
			{
				return dmc.LoadQuestion( customer, quid );
			}
		}, "loadquestion", customer, quid );
	}
	
	/**
	 * Write calls like this one skip the cache: an unsent reply reports a no-data message, an
	 * exception a server-offline message, and anything else reports isOk() with the trimmed text
	 * or, when refused, the full reply.
	 */
	public static void saveAnswer( final ICommFeedback feedback_to, final String customer, final String quid, final String optid, final String subid )
	{
		new Thread()
		{
	        @Override
	        public void run()
	        {
				boolean ok = false;
				
			    DeskManConnector dmc = new DeskManConnector( UnicornApplication.getServer() );

				ReturnInfo ri;
				try
				{
					ri = dmc.SaveAnswer( customer, quid, optid, subid );
					if ( !ri.isUnsent() )
					{
				    	// The trim happens before isOk is checked; on a refused reply the full
				    	// original text replaces it, so the caller also sees the server's prefix.
				    	String ret = ri.getOriginal().substring( 3 );
				    	
				    	ok = ri.isOk();
				    	ret = ri.isOk() ? ret : ri.getOriginal();
				    	feedback_to.CommCall( "saveanswer", ok, ret );
					}
					else feedback_to.CommCall( "saveanswer", false, "Dados não recebidos" );
				}
				catch ( Exception e )
				{
			    	feedback_to.CommCall( "saveanswer", false, "Server Offline" );
				}
	        }
	    }.start();
	}

	public static void saveAnswerConstest( final ICommFeedback feedback_to, final String customer, final String quid, final String optid, final String subid )
	{
		new Thread()
		{
	        @Override
	        public void run()
	        {
				boolean ok = false;
				
			    DeskManConnector dmc = new DeskManConnector( UnicornApplication.getServer() );

				ReturnInfo ri;
				try
				{
					ri = dmc.SaveAnswerContest( customer, quid, optid, subid );
					if ( !ri.isUnsent() )
					{
				    	String ret = ri.getOriginal().substring( 3 );
				    	
				    	ok = ri.isOk();
				    	ret = ri.isOk() ? ret : ri.getOriginal();
				    	feedback_to.CommCall( "saveanswercontest", ok, ret );
					}
					else feedback_to.CommCall( "saveanswercontest", false, "Dados não recebidos" );
				}
				catch ( Exception e )
				{
			    	feedback_to.CommCall( "saveanswercontest", false, "Server Offline" );
				}
	        }
	    }.start();
	}
	
	/**
	 * No callback: the result is not reported and every exception is swallowed.
	 */
	public static void giveUpConstest( final String customer, final String quid )
	{
		new Thread()
		{
	        @Override
	        public void run()
	        {
			    DeskManConnector dmc = new DeskManConnector( UnicornApplication.getServer() );

				ReturnInfo ri;
				try
				{
					ri = dmc.GiveUpContest( customer, quid );
					if ( !ri.isUnsent() )
					{
				    	ri.getOriginal().substring( 3 );
				    }
				}
				catch ( Exception e )
				{
				}
	        }
	    }.start();
	}
	
	public static void getContestList( final ICommFeedback feedback_to, final String customer )
	{
		final String areas = PreferencesUtil.getInterestsFiltered( UnicornApplication.getAppContext() );
		getDataFromServer( feedback_to, new myLocalLoader()
		{
			@Override
			public ReturnInfo execute( DeskManConnector dmc ) throws Exception
			{
				return dmc.LoadContestList( customer, areas );
			}
		}, "loadcontestlist", customer, areas );
	}
	
	public static void getContestQuestion( final ICommFeedback feedback_to, final String customer, final String quid )
	{
		getDataFromServer( feedback_to, new myLocalLoader()
		{
			@Override
			public ReturnInfo execute( DeskManConnector dmc ) throws Exception
			{
				return dmc.LoadContestQuestion( customer, quid );
			}
		}, "loadcontestquestion", customer, quid );
	}

	public static void savePrefs( final ICommFeedback feedback_to, final String customer, final String prefs )
	{
		new Thread()
		{
	        @Override
	        public void run()
	        {
				boolean ok = false;
				
			    DeskManConnector dmc = new DeskManConnector( UnicornApplication.getServer() );

				ReturnInfo ri;
				try
				{
					// A null prefs is sent as empty text.
					ri = dmc.savePrefs( customer, prefs == null ? "" : prefs );
					if ( !ri.isUnsent() )
					{
				    	String ret = ri.getOriginal().substring( 3 );
				    	
				    	ok = ri.isOk();
				    	ret = ri.isOk() ? ret : ri.getOriginal();
				    	// DataHolder waits for this 'saveprefs' mode, sent with ok true, to clear
				    	// its first-run flag.
				    	feedback_to.CommCall( "saveprefs", ok, ret );
					}
					else feedback_to.CommCall( "saveprefs", false, "Dados não recebidos" );
				}
				catch ( Exception e )
				{
			    	feedback_to.CommCall( "saveprefs", false, "Server Offline" );
				}
	        }
	    }.start();
	}
	
	public static void getNews( final ICommFeedback feedback_to, final String customer, final String areas, final int page, final int pagesize, final String type )
	{
		getDataFromServer( feedback_to, new myLocalLoader()
		{
			@Override
			public ReturnInfo execute( DeskManConnector dmc ) throws Exception
			{
				// page and pagesize are sent as numbers but joined to the cache parameters as
				// text, together with the areas and type.
				return dmc.LoadNews( customer, areas, page, pagesize, type );
			}
		}, "getnews", customer, areas, "" + page, "" + pagesize, type );
	}
	
	public static void getNew( final ICommFeedback feedback_to, final String editionid )
	{
		getDataFromServer( feedback_to, new myLocalLoader()
		{
			@Override
			public ReturnInfo execute( DeskManConnector dmc ) throws Exception
			{
				// Takes no customer, so the edition id alone follows the mode in the cache
				// parameters.
				return dmc.LoadNew( editionid );
			}
		}, "getnew", editionid );
	}
	
	public static void getDescripts( final ICommFeedback feedback_to, final String customer, final String descid )
	{
		getDataFromServer( feedback_to, new myLocalLoader()
		{
			@Override
			public ReturnInfo execute( DeskManConnector dmc ) throws Exception
			{
				return dmc.LoadDescripts( customer, descid );
			}
		}, "loaddescripts", customer, descid );
	}
	
	public static void resendConfirmationEMail( final ICommFeedback feedback_to, final String customer )
	{
		new Thread()
		{
	        @Override
	        public void run()
	        {
				boolean ok = false;
				
			    DeskManConnector dmc = new DeskManConnector( UnicornApplication.getServer() );

				ReturnInfo ri;
				try
				{
					ri = dmc.ResendConfirmationEMail( customer );
					if ( !ri.isUnsent() )
					{
				    	String ret = ri.getOriginal().substring( 3 );
				    	
				    	ok = ri.isOk();
				    	ret = ri.isOk() ? ret : ri.getOriginal();
				    	feedback_to.CommCall( "resendconfirmationmail", ok, ret );
					}
					else feedback_to.CommCall( "resendconfirmationmail", false, "Dados não recebidos" );
				}
				catch ( Exception e )
				{
			    	feedback_to.CommCall( "resendconfirmationmail", false, "Server Offline" );
				}
	        }
	    }.start();
	}

	public static void listRequests( final ICommFeedback feedback_to, final String customer )
	{
		getDataFromServer( feedback_to, new myLocalLoader()
		{
			@Override
			public ReturnInfo execute( DeskManConnector dmc ) throws Exception
			{
				return dmc.ListRequests( customer );
			}
		}, "listrequests", customer );
	}

	public static void detailRequest( final ICommFeedback feedback_to, final String customer, final String rid )
	{
		getDataFromServer( feedback_to, new myLocalLoader()
		{
			@Override
			public ReturnInfo execute( DeskManConnector dmc ) throws Exception
			{
				return dmc.DetailRequest( customer, rid );
			}
		}, "detailrequest", customer, rid );
	}

	public static void commentRequest( final ICommFeedback feedback_to, final String customer, final String rid, final String notes )
	{
		new Thread()
		{
	        @Override
	        public void run()
	        {
				boolean ok = false;
				
			    DeskManConnector dmc = new DeskManConnector( UnicornApplication.getServer() );

				ReturnInfo ri;
				try
				{
					ri = dmc.CommentRequest( customer, rid, notes );
					if ( !ri.isUnsent() )
					{
				    	String ret = ri.getOriginal().substring( 3 );
				    	
				    	ok = ri.isOk();
				    	ret = ri.isOk() ? ret : ri.getOriginal();
				    	feedback_to.CommCall( "commentrequest", ok, ret );
					}
					else feedback_to.CommCall( "commentrequest", false, "Dados não recebidos" );
				}
				catch ( Exception e )
				{
			    	feedback_to.CommCall( "commentrequest", false, "Server Offline" );
				}
	        }
	    }.start();
	}

	public static void getLandmarks( final ICommFeedback feedback_to, final String customer, final String ids )
	{
		// Commas become dashes for both the request and the cache parameters, so '3,5,9' is sent
		// as '3-5-9'; null ids become empty text.
		final String locations = ids == null ? "" : ids.replace( ',', '-' );
		getDataFromServer( feedback_to, new myLocalLoader()
		{
			@Override
			public ReturnInfo execute( DeskManConnector dmc ) throws Exception
			{
				return dmc.LoadLandmarks( customer, locations );
			}
		}, "loadlocais", customer, locations );
	}

	public static void getImage( final ICommFeedback feedback_to, final String fileid )
	{
		new Thread()
		{
	        @Override
	        public void run()
	        {
				boolean ok = false;
				
			    DeskManConnector dmc = new DeskManConnector( UnicornApplication.getServer() );

				ReturnInfo ri;
				try
				{
					ri = dmc.GetImage( fileid );
					if ( !ri.isUnsent() )
					{
				    	String ret = ri.getOriginal().substring( 3 );
				    	// The file id goes in front of the image text, separated by a space, so a
				    	// callback handling several 'loadfile' replies can match them; id '42' and
				    	// a reply 'OK:data' give '42 data'. A refused reply is passed on raw,
				    	// without the id.
				    	ret = fileid + " " + ret;
				    	
				    	ok = ri.isOk();
				    	ret = ri.isOk() ? ret : ri.getOriginal();
				    	feedback_to.CommCall( "loadfile", ok, ret );
					}
					else feedback_to.CommCall( "loadfile", false, "Dados não recebidos" );
				}
				catch ( Exception e )
				{
			    	feedback_to.CommCall( "loadfile", false, "Server Offline" );
				}
	        }
	    }.start();
	}
	
	/**
	 * One server call, written by each public getter as an anonymous class; getDataFromServer
	 * creates the connector and passes it in.
	 */
	private interface myLocalLoader
	{
		ReturnInfo execute( DeskManConnector dmc ) throws Exception;
	}
	
	/**
	 * At least one value is required, and pars[0] must be the mode: it is the name reported back
	 * through CommCall and also the first of the values handed to CachedData.
	 */
	private static void getDataFromServer( final ICommFeedback feedback_to, final myLocalLoader loader, final String...pars  )
	{
		new Thread()
		{
	        @Override
	        public void run()
	        {
	        	String mode = pars[ 0 ];
	    		CachedData cd = new CachedData( pars );
				String ret;

			    DeskManConnector dmc = new DeskManConnector( UnicornApplication.getServer() );

			    boolean ok = false;

			    // The same three-way fallback as getServerData: no network, a refused reply and a
			    // thrown exception each try the cache first and send their own message only when
			    // nothing is cached.
			    if ( !NetworkUtils.networkAvailable() )
			    {
			    	ret = cd.readData();
			    	ok = cd.isLoaded();
			    	if ( !cd.isLoaded() ) ret = "Sem Ligação à Internet";
			    }
			    else
			    {
					try
					{
						ReturnInfo ri = loader.execute( dmc );
						if ( ri.isOk() )
						{
				        	ret = ri.getOriginal().substring( 3 );
				        	// The trimmed text, not the full reply, is what gets cached, so cached
				        	// and fresh results reach the callback in the same form.
				        	cd.writeData( ret );
				        	
					    	ok = ri.isOk();
					    	ret = ri.isOk() ? ret : ri.getOriginal();
						}
						else
						{
					    	ret = cd.readData();
					    	ok = cd.isLoaded();
					    	if ( !cd.isLoaded() ) ret = "Dados não recebidos";
						}
					}
					catch ( Exception e )
					{
				    	ret = cd.readData();
				    	ok = cd.isLoaded();
				    	if ( !cd.isLoaded() ) ret = "Server Offline";
					}
			    }
				feedback_to.CommCall( mode, ok, ret );
	        }
	    }.start();
	}
}
