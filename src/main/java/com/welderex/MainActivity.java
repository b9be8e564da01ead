/*
 * Lists the device's phone contacts sorted by display name, with a search box that filters them.
 * onCreate queries the contacts provider, keeps the cursor in a field and starts ContactsLoadTask,
 * which walks the cursor off the main thread, turns each row into a NamedValue of name and number,
 * and closes the cursor. onPostExecute then builds the adapter on the main thread; until then
 * contactsAdapter is null and search text is ignored.
 */
package com.welderex;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.SearchView;

import com.welderex.element2.NamedValue;
import com.live.hootout.R;

import java.util.ArrayList;

public class MainActivity extends Activity {
    ArrayList<NamedValue> contacts;
    ListView contactsList;
    Cursor cursor;
    SearchView searchView;
    ContactListAdapter contactsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main);
        contacts = new ArrayList<>();
        getContentResolver();
        contactsList = (ListView) findViewById(R.id.contacts_list);
        // A null projection returns all columns, and each row is one phone number, so a contact
        // with several numbers appears once per number.
        cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+" ASC");

        new ContactsLoadTask().execute();


        searchView = findViewById(R.id.searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Covers typing before the background load has finished and the adapter exists.
                if (contactsAdapter != null) {
                    contactsAdapter.filter(newText);
                }
                return false;
            }
        });



    }



    class ContactsLoadTask extends AsyncTask<Void, Void, Void> {
        String phoneNumber,displayName;
        @Override
        protected Void doInBackground(Void... voids) {
            // If the query returned null, contacts stays empty and the list gets an empty adapter.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    cursor.getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                    // Each value is read into a task field and copied into a new NamedValue before
                    // the next row overwrites it.
                    displayName = cursor
                            .getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                    phoneNumber = cursor
                            .getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    NamedValue nv = new NamedValue();
                    nv.setName(displayName);
                    nv.setValue(phoneNumber);
                    contacts.add(nv);
                }
                cursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after doInBackground returns, so the adapter only ever sees
            // the fully filled list.
            contactsAdapter = new ContactListAdapter(contacts,MainActivity.this);
            contactsList.setAdapter(contactsAdapter);

            contactsList.setFastScrollEnabled(true);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
