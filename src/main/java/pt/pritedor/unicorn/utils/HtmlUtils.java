package pt.pritedor.unicorn.utils;

public class HtmlUtils {

	/** A complete UTF-8 HTML page around the HTML body text of an item */
	public static String wrap(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
				+ "<style>body{margin:0}img{max-width:100%;height:auto}</style>"
				+ "<title>" + title + "</title></head><body>" + body + "</body></html>";
	}
}
