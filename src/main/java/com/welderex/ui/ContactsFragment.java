/*
 * Shows the device's phone contacts in a searchable list, and each row has an invite button that
 * opens an SMS composer with a prefilled message. When READ_CONTACTS is held, loadContacts queries
 * the phone-number table sorted by name and starts LoadContactsTask. Otherwise a no-contacts
 * layout appears, and its button leads through a dialog to a permission request with code 23. The
 * task reads rows off the main thread into the shared uniqueEntries set and turns them into
 * KeyValueHolder pairs. On the main thread it then sorts them and installs a new ContactsAdapter,
 * which narrows its rows as the search text changes.
 */
package com.welderex.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welderex.model.SettingDTO;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ContactsFragment extends Fragment {
	
	public ContactsFragment(){}
	EditText searchEditText;
	/**
	 * Holds the permissions that checkContactsPermission found missing. The grant button copies
	 * them into the request and clears the list; until then, each failed check adds another entry.
	 */
	private List<String> pendingPermissions  = new ArrayList<>();
	/**
	 * Holds the last dialog built. Both button handlers dismiss it through this field, so it is
	 * assigned before the dialog is shown.
	 */
	private AlertDialog permissionDialog = null;
	/**
	 * Holds the raw "name--number" strings from every load of this instance. The set keeps one
	 * copy of a repeated pair, and rows from earlier loads remain in it.
	 */
	HashSet uniqueEntries = new HashSet();
	String contactId;
	AppCompatActivity hostActivity;
	RelativeLayout noContactsLayout;
	ListView contactsList;
	Button contactsPermButton;
	ImageView searchButton;
	/**
	 * Holds the result of the latest query. LoadContactsTask copies this field when the task is
	 * constructed, so it must be set before new LoadContactsTask().
	 */
	Cursor cursor;
	ContactsAdapter contactsAdapter;
	/**
	 * Holds the list for the current load. onPreExecute replaces it, and the adapter built from it
	 * filters this same object in place.
	 */
	ArrayList<KeyValueHolder> contacts;
	View rootView;
	
	/**
	 * Asks the user before the system prompt appears. Later shows the no-contacts layout; Grant
	 * hides it and issues the request.
	 */
	private void showPermissionDialog(Context context){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getResources().getString(R.string.welderex_needs_to_read_your_contacts));
		builder.setCancelable(true);
		builder.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(permissionDialog != null){
					permissionDialog.dismiss();
					setNoContactsVisible(true);
				}
			}
		});
		builder.setPositiveButton(getResources().getString(R.string.grant_permissions), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(permissionDialog != null){
					permissionDialog.dismiss();
					setNoContactsVisible(false);
				}
				// Clears the list after copying so the next check starts empty.
				// onRequestPermissionsResult matches the code 23.
				String permissionsArr[] = new String[pendingPermissions.size()];
				permissionsArr = pendingPermissions.toArray(permissionsArr);
				pendingPermissions.clear();
				requestPermissions( permissionsArr, 23);
			}
		});
		permissionDialog = builder.create();
		permissionDialog.show();
	}
	private void setNoContactsVisible(boolean visible){
		if(noContactsLayout != null){
			noContactsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Returns true only when nothing is pending. Below Android M there is no runtime check.
	 * Otherwise a missing READ_CONTACTS is appended, and the result covers the whole pending list,
	 * including entries left by earlier unconfirmed checks.
	 */
	private boolean checkContactsPermission(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
    	if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
        	pendingPermissions.add(Manifest.permission.READ_CONTACTS);
    	}
    	return pendingPermissions.isEmpty();
    }

	private void loadContacts(){
		if(checkContactsPermission()){
	        // Runs the query on the calling thread; only reading the rows moves to the task. The
	        // null projection and selection return every column of every phone row.
	        cursor = (getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"));
			new LoadContactsTask().execute();
	        
		}else if(!pendingPermissions.isEmpty()){
    		showPermissionDialog(getActivity());
    	}
	}
	
	
	/**
	 * Joins the pair with the same separator the task splits on. For example, "Ann" and "555 0100"
	 * are stored as "Ann--555 0100" and come back as key "Ann" and value "555 0100".
	 */
	public void addContactEntry(String name,String number) {
		String uniqueEntry = name+"--"+number;
		uniqueEntries.add(uniqueEntry);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_contacts,container, false);
		hostActivity = (AppCompatActivity) getActivity();
		contacts = new ArrayList<KeyValueHolder>();
		ContentResolver cr = getActivity().getContentResolver();
		contactsList = (ListView) rootView.findViewById(R.id.contacts_list);
		ArrayList<String> contactsName = new ArrayList<String>();
		searchEditText = (EditText) rootView.findViewById(R.id.editText2);
		searchEditText.addTextChangedListener(new TextWatcher() {
	        @Override 
	        public void afterTextChanged(Editable s) {
	                 // Skips filtering until the first load has installed an adapter.
	                 String text = searchEditText.getText().toString().toLowerCase(Locale.getDefault());
	                  if (contactsAdapter != null) {
	                  contactsAdapter.filterContacts(text);
	                }
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	        }


	        @Override
	        public void onTextChanged(CharSequence s, int start, int before,int count) {
	            // Treats clearing the field as a tap on search, which runs loadContacts again and
	            // replaces the adapter instead of only refiltering.
	            if(s.length() == 0){
	    			searchButton.callOnClick();
	    		}
	        }
	    }); 
		noContactsLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_contacts_ui);
		// Decides the first layout by permission alone: without it nothing is queried, and with it
		// the list loads at once.
		if(ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.READ_CONTACTS ) != PackageManager.PERMISSION_GRANTED){
			setNoContactsVisible(true);
		}else{
			setNoContactsVisible(false);
			loadContacts();
		}
	    
	    contactsPermButton = (Button) rootView.findViewById(R.id.btn_get_contacts_perm);
	    contactsPermButton.setOnClickListener(new View.OnClickListener(){
	            @Override
	            public void onClick(View v) {
	            	loadContacts();
	            }
	        });
	    searchButton =  (ImageView) rootView.findViewById(R.id.btn_search_contacts);
	    searchButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	loadContacts();
            }
        });
	    return rootView;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == 23){
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				cursor = (getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"));
				new LoadContactsTask().execute();
	        }
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Uses the task's list itself as its rows. allContacts is a snapshot taken at construction, so
	 * filtering can restore the entries it removed.
	 */
	class ContactsAdapter extends BaseAdapter {

		public List<KeyValueHolder> contacts;
		Context context;
		ContactViewHolder holder;
		private ArrayList<KeyValueHolder> allContacts;
		public ContactsAdapter(List<KeyValueHolder> contacts,Context context){
			this.contacts = contacts;
			this.context = context;
			allContacts = new ArrayList<>();
			allContacts.addAll(this.contacts);
		}

		/**
		 * Rebuilds the shared list in place. Empty text restores every entry; otherwise it keeps
		 * the names that contain the text, ignoring case. For example, "an" keeps "Dana" and
		 * "Andy"; numbers are not searched.
		 */
		public void filterContacts(String filtertext){
			filtertext = filtertext.toLowerCase(Locale.getDefault());
			contacts.clear();
			if(filtertext.length() == 0){
				contacts.addAll(allContacts);
			}
		
			else{
				for(KeyValueHolder contact : allContacts){
					if(contact.getKey().toLowerCase(Locale.getDefault()).contains(filtertext)){
						contacts.add(contact);
					}
				}
			}
			notifyDataSetChanged();
		}
	    class ContactViewHolder {
	     TextView nameView;
	     TextView numberView;

	    }


		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the ID, so an entry's ID changes whenever filtering changes the
			// list.
			return position;
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_item, null);
			}
			holder = new ContactViewHolder();
			holder.nameView = (TextView)convertView.findViewById(R.id.name);
			holder.numberView = (TextView)convertView.findViewById(R.id.no);
			final KeyValueHolder contact = contacts.get(position);
			
			String name = contact.getKey();
			WelderexHelper.identity(name);
			holder.nameView.setText(name);
			String number = contact.getValue();
			WelderexHelper.identity(number);
			holder.numberView.setText(number);
			Button invite = (Button) convertView.findViewById(R.id.btn_invite);
			invite.setTag(position);
			invite.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
					// Escapes characters such as spaces and '+' in the number with Uri.encode
					// before it goes into the smsto: URI.
					smsIntent.setData(Uri.parse("smsto:" + Uri.encode(contact.getValue())));
					// Reads the settings at tap time, so the message uses profile edits made after
					// the list loaded.
					SettingDTO setting = WelderexHelper.getSettings(hostActivity);
					String msg = "Hi, It's "+setting.getProfileName()+". My Username: "+setting.getUserName()+". Join WeldeRex and share fun videos. Link: https://invite.example/app";
					smsIntent.putExtra("sms_body",msg);
					startActivity(smsIntent);
				}
			});
			convertView.setTag(contact);
			return convertView;
		}

	}

	/**
	 * Loads in three steps: onPreExecute creates the list, doInBackground fills it, and
	 * onPostExecute sorts and shows it. The first and last steps run on the main thread.
	 */
	class LoadContactsTask  extends AsyncTask<Void, Void, Void>{
		
		String displayName;
		String phoneNumber;
		Cursor taskCursor = cursor;
		ArrayList<KeyValueHolder> taskContacts;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Leaves the list empty when the cursor is null.
			if(taskCursor !=null){
				// This reads the cursor to its end and closes it. Each load issues a new query and
				// does not rewind an old cursor.
				while (taskCursor.moveToNext()) { 
					contactId = taskCursor.getString( taskCursor.getColumnIndex(  ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
					displayName = taskCursor.getString( taskCursor.getColumnIndex(               ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)); 
					phoneNumber = taskCursor.getString( taskCursor.getColumnIndex(   ContactsContract.CommonDataKinds.Phone.NUMBER )); 
					
					addContactEntry(displayName, phoneNumber); 

				}
				taskCursor.close();
				// Builds the list from the set, which holds entries from every load in no fixed
				// order. The sort in onPostExecute orders it.
				Iterator entries = uniqueEntries.iterator();
				while (entries.hasNext()) {
				      KeyValueHolder contact = new KeyValueHolder();
				      String splited[] = entries.next().toString().split("--");
				      contact.setKey(splited[0]);
					  contact.setValue(splited[1]);
					  taskContacts.add(contact);
				 }
				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The sort reorders the list in place before the adapter takes its copy used for
			// filtering.
			Collections.sort(taskContacts,new NameComparator());
			contactsAdapter = new ContactsAdapter(taskContacts, hostActivity);
			contactsList.setAdapter(contactsAdapter);
			// Prints each name through System.out, which Android sends to the log.
			Iterator<KeyValueHolder> it = taskContacts.iterator();
			while (it.hasNext()) {
				KeyValueHolder contact = it.next();
				System.out.println(contact.key); 
			}
			contactsList.setFastScrollEnabled(true);
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new list each load: the shown adapter keeps the old one until onPostExecute.
			contacts = new ArrayList<KeyValueHolder>();
			taskContacts = contacts;
		}
		
	}
}
