/*
 * Keeps a string under a composite key as a .cache file inside the cachedir subfolder of the app
 * cache directory. Callers build it from key parts; readData fills data from the file and sets
 * loaded to whether the read succeeded, while writeData updates data and writes it out. Both need
 * UnicornApplication's context to be set.
 */
package pt.pritedor.unicorn.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import pt.pritedor.unicorn.application.UnicornApplication;

public class CachedData {
    private String key;
    private String data;
    private boolean loaded;

    /**
     * Joins parts with hyphens, null counting as empty; e.g. ("news", null, "pt") gives the key
     * news--pt.
     */
    public CachedData(String... keys) {
        String translatedKey = "";
        for(String key : keys) {
            if(key == null) key = "";
            translatedKey += ((translatedKey.length() > 0) ? "-" : "") + key;
        }
        setKey(translatedKey);
    }

    // Reads file from cache area
    public String readData() {
        // If the file cannot be opened, loaded becomes false and data is set to the empty string.
        StringBuffer datax = new StringBuffer();
        final File cacheDir = new File(UnicornApplication.getAppContext().getCacheDir(), "cachedir");
        File file = new File(cacheDir, getKey()+".cache");

        try (FileReader reader = new FileReader(file);
            BufferedReader br = new BufferedReader(reader)) {

            String aux;
            while ((aux = br.readLine()) != null)
            {
                // The separator goes only between lines, so line endings become \n and no trailing
                // newline is kept.
                if(datax.length() > 0 )
                    datax.append('\n');
                datax.append(aux);
            }
            loaded=true;
        } catch(IOException e) {
            loaded=false;
        }
        data = datax.toString();
        return data;
    }

    public void writeData(String data) {
        setData(data);
        File cacheDir = UnicornApplication.getAppContext().getCacheDir();
        File file = new File(cacheDir, "cachedir");
        File fileCache = new File(file, getKey()+".cache");
        // Creates cachedir on first write; readData never creates it and just fails to open the
        // file.
        if (!file.exists()) {
            file.mkdir();
        }

        try (FileOutputStream outputStream = new FileOutputStream(fileCache)) {
            outputStream.write(data.getBytes());
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * writeData calls this before writing, so loaded is true even if the file write then fails.
     */
    private void setData(String data) {
        this.data = data;
        this.loaded = true;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
