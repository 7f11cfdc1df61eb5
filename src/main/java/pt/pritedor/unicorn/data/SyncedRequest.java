/*
 * Flattens either a local Request or a server ProcessSinopse into one set of string fields for a
 * list row, and isSent tells the two sources apart.
 */
package pt.pritedor.unicorn.data;

import pt.pritedor.unicorn.services.ProcessSinopse;

/**
 * A row of the requests lists: a local request not yet sent, or a request known by the server
 */
public class SyncedRequest {

	private String rid;
	private String title;
	private String type;
	private String creation;
	private String state;
	private String color;
	private boolean sent;

	/**
	 * Local requests get an empty rid and leave state and color null and sent false; creation is
	 * the toString text of getCreated().
	 */
	public SyncedRequest(Request request) {
		rid = "";
		title = request.getTitle();
		type = request.getStype();
		creation = request.getCreated().toString();
	}

	public SyncedRequest(ProcessSinopse sinopse) {
		rid = sinopse.getRid();
		title = sinopse.getTitle();
		type = sinopse.getType();
		creation = sinopse.getCreation();
		state = sinopse.getState();
		color = sinopse.getColor();
		// Only this constructor sets sent, which marks the rows that came from the server.
		sent = true;
	}

	public String getRid() {
		return rid;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getCreation() {
		return creation;
	}

	public String getState() {
		return state;
	}

	public String getColor() {
		return color;
	}

	public boolean isSent() {
		return sent;
	}
}
