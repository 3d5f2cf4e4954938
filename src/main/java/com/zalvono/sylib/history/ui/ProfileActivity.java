package com.zalvono.sylib.history.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvono.dsvideo.R;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.history.ShareHistoryManager;

import java.util.List;

/**
 * Lists the saved login history; picking a record returns it as the result, in the extras "ip"
 * (the display address), "account", "password" and "isHttps".
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sylib_history_profile);
        setTitle(R.string.sylib_history_title);

        ShareHistoryManager manager = ShareHistoryManager.getInstance(getApplicationContext(), getPackageName());
        final List<HistoryRecord> records = manager.getAllHistory();

        ListView list = (ListView) findViewById(R.id.sylib_history_list);
        list.setEmptyView(findViewById(R.id.sylib_history_empty));
        list.setAdapter(new ArrayAdapter<HistoryRecord>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, records) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                HistoryRecord record = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(record.getDisplayAddress());
                ((TextView) view.findViewById(android.R.id.text2)).setText(record.getAccount());
                return view;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> onSelect(records.get(position)));
    }

    private void onSelect(HistoryRecord record) {
        Intent result = new Intent();
        result.putExtra("ip", record.getDisplayAddress());
        result.putExtra("account", record.getAccount());
        result.putExtra("password", record.getPassword());
        result.putExtra("isHttps", record.isHttps());
        setResult(RESULT_OK, result);
        finish();
    }
}
