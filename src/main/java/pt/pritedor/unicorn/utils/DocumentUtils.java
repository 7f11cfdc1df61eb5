package pt.pritedor.unicorn.utils;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class DocumentUtils {

	/**
	 * Opens a file in an external viewer
	 *
	 * @throws IOException when the file can not be read
	 */
	public static void openFile(Context context, File file) throws IOException {
		if (file == null || !file.canRead())
			throw new IOException("Ficheiro não disponível: " + file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileProvider.getUriForFile(context, "pt.pritedor.unicornmm.fileprovider", file),
				FileUtils.getMimeType(file.getPath()));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}
}
