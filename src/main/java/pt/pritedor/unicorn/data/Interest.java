package pt.pritedor.unicorn.data;

/**
 * An area of interest saved in the preferences ("code=checked")
 */
public class Interest {

	private long codigo;
	private int checked;

	public Interest(long codigo, int checked) {
		this.codigo = codigo;
		this.checked = checked;
	}

	public long getCodigo() {
		return codigo;
	}

	public int getChecked() {
		return checked;
	}

	public void setChecked(int checked) {
		this.checked = checked;
	}
}
