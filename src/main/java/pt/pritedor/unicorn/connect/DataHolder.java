/*
 * Serves as the ICommFeedback for start-up loads and acts on successful replies by mode. A
 * customerinfo reply is saved with Globals, parsed, and scanned for images. A customerquizes reply
 * is saved and turned into interest entries; on the first run every interest is selected and sent
 * with DataComm.savePrefs, with this object as the callback. The saveprefs reply then clears the
 * first-run flag, so the full selection is sent again on each load until one save succeeds.
 */
package pt.pritedor.unicorn.connect;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.services.InterestEntry;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.InterestUtils;
import pt.pritedor.unicorn.utils.PreferencesUtil;

public class DataHolder implements ICommFeedback
{
	@Override
	public void CommCall( String mode, boolean ok, Object xml )
	{
		if ( ok )
		{
			if ( "customerinfo".equals( mode ) )
			{
				String app = (String) xml;
				
				Globals.saveApplication( app );
				
				Document dapp = ProcessXml.getDocumentFromXmlString( app );
				
				ImageUtils.getAllImagesFromXML( dapp );
			}

			if ( "customerquizes".equals( mode ) )
			{
				String sur = (String) xml;
				
				// The surveys must be saved before DataList.getInterests runs, because it reads
				// them back through Globals.openSurveys.
				Globals.saveSurveys( sur );
				InterestUtils.setupEntrySet( DataList.getInterests(), UnicornApplication.getAppContext() );
				
				if ( PreferenceManager.
									getDefaultSharedPreferences( UnicornApplication.getAppContext() ).
									getBoolean( "first_time_setting_interests", true ) )
				{
					List<InterestEntry> interests = DataList.getInterests();
					List<Long> filterIds = new ArrayList<>();
					for ( InterestEntry interest : interests )
						filterIds.add( interest.getId() );
					PreferencesUtil.saveInterestsIds( UnicornApplication.getAppContext(), filterIds );
					String prefs = PreferencesUtil.getInterestsFiltered( UnicornApplication.getAppContext() );
					String customer = PreferencesUtil.getCustomer( UnicornApplication.getAppContext() );
					DataComm.savePrefs( this, customer, prefs );
				}
			}

			if ( "saveprefs".equals( mode ) )
			{
		        SharedPreferences.Editor sh = PreferenceManager.
																getDefaultSharedPreferences( UnicornApplication.getAppContext() ).
																edit();
				sh.putBoolean( "first_time_setting_interests", false );
	            sh.apply();
			}
			
		}
		
		// This sits outside the ok check, so the app counts as loaded even when customerinfo
		// failed and nothing was saved.
		if ( "customerinfo".equals( mode ) )
		{
			Globals.setAppLoaded( true );
		}
		
	}

}
