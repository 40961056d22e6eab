/*
 * Places one full-screen fragment in android.R.id.content and swaps it for a new instance whenever
 * one of six menu items is picked; the Reports screen is shown when the activity is first created.
 */
package com.zalsatix.fieldreporterpro;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.fieldreport.FeedbackFragment;
import app.fieldreport.FormListFragment;
import app.fieldreport.HelpFragment;
import app.fieldreport.MessageListFragment;
import app.fieldreport.ReportsHomeFragment;
import app.fieldreport.SettingsFragment;

/**
 * Hosts the six screens, Reports first, switched from the options menu.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the last fragment itself, so showing
        // Reports again would replace the screen the user was on.
        if (savedInstanceState == null) {
            show(new ReportsHomeFragment());
        }
    }

    /**
     * replace drops whatever fragment held the content view, and commit runs the change later on
     * the main thread rather than at once.
     */
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_reports) {
            show(new ReportsHomeFragment());
        } else if (id == R.id.menu_forms) {
            show(new FormListFragment());
        } else if (id == R.id.menu_messages) {
            show(new MessageListFragment());
        } else if (id == R.id.menu_settings) {
            show(new SettingsFragment());
        } else if (id == R.id.menu_help) {
            show(new HelpFragment());
        } else if (id == R.id.menu_feedback) {
            show(new FeedbackFragment());
        } else {
            // Items other than the six go to the default handling, whose answer is returned;
            // handled items return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
