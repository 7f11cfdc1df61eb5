package pt.pritedor.unicorn.connect;

/**
 * Raw reply of the server: "OK <payload>" or an error text, null when nothing came back
 */
public class ReturnInfo {

	private String original;

	public ReturnInfo(String original) {
		this.original = original;
	}

	public boolean isOk() {
		return original != null && original.startsWith("OK");
	}

	public boolean isUnsent() {
		return original == null || original.length() < 3;
	}

	public String getOriginal() {
		return original;
	}
}
