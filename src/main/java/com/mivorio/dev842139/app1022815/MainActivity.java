/*
 * Builds the list from one string array and maps a tapped position to the class name at the same
 * index in a second array.
 */
package com.mivorio.dev842139.app1022815;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home page, activity 000: lists the app's pages; a tap opens one.
 */
public class MainActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.list_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_page_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] classes = getResources().getStringArray(R.array.activity_000_page_classes);
        // Both arrays must have the same order and length. setClassName takes a fully qualified
        // class name, and a position past the end of classes throws.
        startActivity(new Intent().setClassName(this, classes[position]));
    }
}
