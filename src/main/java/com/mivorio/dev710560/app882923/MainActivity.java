/*
 * Builds the home screen's list from R.array.activity_000_classes, where each entry is a class
 * name relative to the package. Each row shows the activity's manifest label, and a tap starts
 * that class. classNames stays in a field so onItemClick can map the tapped row back to its entry.
 */
package com.mivorio.dev710560.app882923;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen "000": lists the screens of R.array.activity_000_classes and opens the one tapped. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            try {
                // This looks up the label declared in the manifest. An entry with no declared
                // activity falls back to its raw class name, so it still gets a row.
                titles[i] = getPackageManager()
                        .getActivityInfo(new ComponentName(this, getPackageName() + "." + classNames[i]), 0)
                        .loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                titles[i] = classNames[i];
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes classNames directly because titles were built in the same order.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + classNames[position]));
    }
}
