/*
 * Keeps a fixed, ordered table of named server endpoints, filled once in the static initializer.
 * Callers turn a display name into its link or its position, and a position back into a name or
 * link. Name lookups ignore case.
 */
package pt.pritedor.unicorn.data;

import java.util.ArrayList;
import java.util.List;

public class ServerList {
	
	/**
	 * Pairs a display name with its service URL.
	 */
	private static class MyServer {
		private String name;
		private String link;
		private MyServer(String name, String link) {
			setName(name);
			setLink(link);
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getLink() {
			return link;
		}
		public void setLink(String link) {
			this.link = link;
		}
	}
	private static List<MyServer> servers;
	static {
		servers = new ArrayList<MyServer>();
		servers.add( new MyServer( "Produção", "http://service.example/unicorn/service"  ) );		
		servers.add( new MyServer( "Demonstrações", "http://service.example/unicorn/service" ) );
		servers.add( new MyServer( "Desenvolvimento Publico", "http://192.168.37.205:8080/cg/service" ) );
		servers.add( new MyServer( "Desenvolvimento Seguro", "https://dev.example:444/unicorndev/service" ) );
		servers.add( new MyServer( "Desenvolvimento AP", "http://192.168.137.1:2000/deskman/service" ) );
		servers.add( new MyServer( "Desenvolvimento Mira", "http://192.168.37.7:8080/deskman/service" ) );
	}

	/**
	 * Names come in table order, so a position in this list matches getNameFromIndex and
	 * getLinkFromIndex.
	 */
	public static List<String> getServerList() {
		List<String> res = new ArrayList<String>();
		for ( MyServer s : servers ) {
			res.add( s.getName() );
		}
		return res;
	}
	public static String getLinkFromName(String name) {
		for ( MyServer s : servers ) {
			if ( s.getName().equalsIgnoreCase(name) ) {
				return s.getLink();
			}
		}
		// Null when no name matches.
		return null;
	}	
	public static int getIndexFromName(String name) {
		for ( int i = 0 ; i < servers.size() ; ++i ) {
			MyServer s = servers.get(i);
			if ( s.getName().equalsIgnoreCase(name) ) {
				return i;
			}
		}
		// An unknown name falls back to index 0, the first entry, whereas getLinkFromName returns
		// null for the same input.
		return 0;
	}
	public static String getNameFromIndex(int i) {
		// Indices at or past the end give null.
		if ( i < servers.size() ) {
			return servers.get(i).getName();
		}
		return null;
	}
	public static String getLinkFromIndex(int i) {
		if ( i < servers.size() ) {
			return servers.get(i).getLink();
		}
		return null;
	}
	
}
