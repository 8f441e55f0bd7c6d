/*
 * Shows a ListView built in code, with no layout file, whose rows are the strings of one array; a
 * tap starts the activity whose class name sits at the same index of the other array.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the playlists named in R.array.launcher_titles and opens the list
 * screen that R.array.launcher_classes names at the same position.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both arrays must share length and order, or a missing class entry throws.
        // setClassName(Context, String) takes the package from this context, so the name must be a
        // fully qualified activity class of this app.
        String className = getResources().getStringArray(R.array.launcher_classes)[position];
        startActivity(new Intent().setClassName(this, className));
    }
}
