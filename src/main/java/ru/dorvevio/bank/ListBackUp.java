/*
 * Shows the names of the .db files in a backup folder and returns the tapped name to the caller.
 * The flagInt intent extra chooses the folder: 1 means the directory from ComMod.getDirBackUpDB(),
 * and any other value means the Backup subfolder of the app's external files directory. Only the
 * bare file name is returned, so the caller has to know which folder was listed.
 */
package ru.dorvevio.bank;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ListBackUp extends AppCompatActivity {
    private ListView listB;
    private Integer flagInt = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_backup);
        
	    setTitle(getString(R.string.stLab10));
	    
	    //Откуда брать файлы: 1 - каталог резервных копий БД, иначе внешнее хранилище
        flagInt = getIntent().getExtras().getInt("flagInt", 1);

        listB = findViewById(R.id.listFiles);

       loadB();

       listB.requestFocus();
	}

    private void  loadB() {
	    ArrayList<Map<String, Object>> data = new ArrayList<>();
	    File dirFile;

	    if(this.flagInt == 1) {
			dirFile = new File(ComMod.getDirBackUpDB());
		} else {
			String state = Environment.getExternalStorageState();
			// The external folder is used only while the external storage is mounted.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
			    File externalFilesDir = this.getExternalFilesDir(null);
			    dirFile = new File(externalFilesDir + "/Backup");
			} else {
				dirFile = new File("");
			}		
		}

	    // A folder that is missing or is not a directory leaves the list empty. A null result from
	    // listFiles is checked as well.
	    if(dirFile.isDirectory()) {
	        File[] files = dirFile.listFiles();
	        if(files != null) {
	        	for (File file : files) {
			          if (file.exists()) {
			        	// The match is case-sensitive and needs the name to end exactly in ".db",
			        	// so a file named "a.DB" is skipped.
			        	if(file.getName().endsWith(".db")) {
				          Map<String, Object> m = new HashMap<>();
				          m.put("Name", file.getName());
				          data.add(m);
				        }
			          }
				}      	
	        }
	    }	    
	    SimpleAdapter adapter = new SimpleAdapter(this, data,
                R.layout.name_row,
                new String[] {"Name"},
                new int[] {R.id.textNameFile});
	    listB.setAdapter(adapter);
		// The click listener is set each time loadB rebuilds the adapter.
		listB.setOnItemClickListener(itemClickListener);

	}

    //Обработчик действий с строкой списка файлов
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Each item is one of the maps built in loadB, and each map has the single key
                // "Name".
                Map<String, Object> m = (Map <String, Object>) parent.getItemAtPosition(position);
                String selFile = m.get("Name").toString();
                Intent intent = new Intent();
                intent.putExtra("selFileName", selFile);
                setResult(RESULT_OK, intent);
                finish();
            }
    };
}
