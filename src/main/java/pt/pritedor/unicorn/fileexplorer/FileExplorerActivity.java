/*
 * Shows the contents of one folder at a time in a plain ListView, starting at external storage.
 * The entries list and the adapter's labels are filled in step, so a clicked position indexes
 * both. A folder reloads the list in place through open, while a file is handed to
 * DocumentUtils.openFile, and its IOException message is shown as a toast.
 */
package pt.pritedor.unicorn.fileexplorer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.utils.DocumentUtils;

/**
 * Lists the entries of a folder: a tap on a folder opens it, the ".." row goes up, a file opens in a viewer.
 */
public class FileExplorerActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Runs parallel to the adapter's rows: index i here holds the File behind row i.
     */
    private final List<File> entries = new ArrayList<File>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
        open(Environment.getExternalStorageDirectory());
    }

    private void open(File folder) {
        setTitle(folder.getAbsolutePath());
        entries.clear();
        adapter.clear();
        // The root has no parent, so no ".." row appears there; in any other folder, row 0 is the
        // parent folder.
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            adapter.add("..");
        }
        // listFiles gives null for a folder it cannot list, which then shows only the ".." row;
        // otherwise the files are sorted in File's natural order, by path name.
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                entries.add(f);
                adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (entries.get(position).isDirectory())
            open(entries.get(position));
        else try {
            DocumentUtils.openFile(this, entries.get(position));
        } catch (IOException e) {
            UnicornToast.create(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
