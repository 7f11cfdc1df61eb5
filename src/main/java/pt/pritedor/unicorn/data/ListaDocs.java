/*
 * Holds the title, subtitle, document title and attached file of one row of the documents list;
 * each is set on its own through its setter, and each starts as null.
 */
package pt.pritedor.unicorn.data;

import pt.pritedor.unicorn.services.ImageFile;

/**
 * One row of the documents list
 */
public class ListaDocs {

	private String titulo;
	private String subtitulo;
	private String doctitle;
	private ImageFile doc;

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getSubtitulo() {
		return subtitulo;
	}

	public void setSubtitulo(String subtitulo) {
		this.subtitulo = subtitulo;
	}

	public String getDoctitle() {
		return doctitle;
	}

	public void setDoctitle(String doctitle) {
		this.doctitle = doctitle;
	}

	public ImageFile getDoc() {
		return doc;
	}

	public void setDoc(ImageFile doc) {
		this.doc = doc;
	}
}
