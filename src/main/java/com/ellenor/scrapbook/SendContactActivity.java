/*
 * Shows the device's contact display names as an alphabetical list with a hidden row opening each
 * initial letter, a search box that narrows the list, a fast-scroll letter index and a floating
 * header showing the letter at the top of the view. Tapping a name gathers the phone numbers and
 * emails of every contact with exactly that display name and opens a share chooser with an
 * invitation message. onCreate asks for READ_CONTACTS first; once it is granted, GetPhoneContacts
 * fills contactsList off the UI thread, then builds TestAdapter and attaches the scroll and click
 * listeners. TestAdapter keeps parallel per-row lists that its filter rebuilds together from
 * contactsList on each search change.
 */
package com.ellenor.scrapbook;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.UtilityFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SendContactActivity extends Activity {
	
	private ImageView btnBack;
	/**
	 * Shared by both loading tasks: each points it at a fresh query over all contacts and closes
	 * it once the loop is done.
	 */
	private Cursor cursor;
	/**
	 * Contact records as JSON objects (name, contact id under "position", lowercase sort key),
	 * filled only by ImportContactsTask and read by MyAdapter and its filter.
	 */
	private List<JSONObject> contacts = new ArrayList<JSONObject>();
	private ListView listview;
	private MyAdapter adapter;
  /**
   * Set by GetPhoneContacts.onPostExecute, or by the search watcher if text changes before loading
   * finishes; the scroll and click listeners read it on every event.
   */
  private TestAdapter testAdapter;
	private DatabaseHandler db  = null;
	private TextView headerText;
	private Boolean flag = false;
  private int first_first_letter=1;

  private String life_letter = "";

  private Button btnIks1;
  private EditText edittext_search1;
  private Integer number_of_letters=0;
  private Integer start=0;
  private Integer stop=0;
  private Integer x=0;
  private Integer xmod=0;
  /**
   * Last scroll state reported to the listener that ImportContactsTask installs.
   */
  int scroll_state=0;

  /**
   * Matched in onRequestPermissionsResult to recognise the answer to the contacts permission
   * request made in onCreate.
   */
  private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 2000;

  private ProgressBar progressBar;
  /**
   * Distinct, non-null display names sorted case-insensitively; the single source for
   * TestAdapter's rows and for every filter pass.
   */
  private List<String> contactsList = new ArrayList<>();

	/**
	 * Row view cache shared by both adapters: a new row stores its child views in its tag, so a
	 * recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
    TextView letter;
    TextView avatar_text;
    ImageView image;
    TextView name;
    View divider_line;
  }

  /**
   * Loads contacts only when the first result is a grant; an empty result array, which Android
   * delivers when the request is interrupted, counts as a denial and leaves for
   * ChooseFriendActivity.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        new GetPhoneContacts(SendContactActivity.this).execute();
      } else {
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing ChooseFriendActivity instance and drops
        // the activities above it; finish() then removes this screen as well.
        Intent i = new Intent(this.getApplicationContext(), ChooseFriendActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
      }
    }
  }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonebook_activity);

    // Loaded once here for the search box; the adapters load their own fonts.
    final Typeface typeface = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");

    // Must run before either loading task starts, because it is also what assigns progressBar,
    // which GetPhoneContacts.onPreExecute shows straight away.
    setActionBarColor();

    edittext_search1 = findViewById(R.id.phonebook_search_text1);
    edittext_search1.setTypeface(typeface);
    edittext_search1.setCursorVisible(false);

    btnBack = findViewById(R.id.phonebook_back);

    listview = findViewById(R.id.phonebook_listview);
    // Together with an adapter that implements SectionIndexer, this gives the always-visible
    // letter thumb that jumps to getPositionForSection.
    listview.setFastScrollEnabled(true);
    listview.setFastScrollAlwaysVisible(true);
    listview.setScrollingCacheEnabled(false);

    headerText = findViewById(R.id.phonebook_header_text);
    btnIks1 = findViewById(R.id.phonebook_iks1);

    // Before Android 6.0 the permission is granted at install, so the load starts at once; from
    // 6.0 on, an ungranted permission defers loading to onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
    } else {
      new GetPhoneContacts(SendContactActivity.this).execute();
    }

    // Each text change re-runs the adapter filter with the whole box content, so deleting
    // characters widens the list again.
    edittext_search1.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
          // Shows the clear button and the normal text colour while there is text, and the dimmer
          // colour with the button hidden when the box is empty.
          if (s.length() > 0) {
            btnIks1.setVisibility(View.VISIBLE);
            edittext_search1.setTextColor(Color.parseColor("#ffffff"));
          } else {
            edittext_search1.setTextColor(Color.parseColor("#60ffffff"));
            btnIks1.setVisibility(View.GONE);
          }

          // Covers typing before GetPhoneContacts has finished; this adapter is not attached to
          // the list, and the later onPostExecute replaces it.
          if (testAdapter == null) {
            testAdapter = new TestAdapter();
          }
          // An empty string matches every name, so clearing the box restores the full list.
          testAdapter.getFilter().filter(s);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    // The on-screen back arrow goes to FriendTalkActivity, unlike the system back key, which
    // onBackPressed sends to ChooseFriendActivity.
    btnBack.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(getApplicationContext(), FriendTalkActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
      }
    });

    btnIks1.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // setText fires the TextWatcher too, which refilters with an empty string and so brings
        // back every contact.
        edittext_search1.setText("");
        edittext_search1.setTextColor(Color.parseColor("#60ffffff"));
        btnIks1.setVisibility(View.GONE);
      }
    });
	}
	
	/**
	 * Loads contacts as JSON records for MyAdapter, parallel to GetPhoneContacts, which feeds
	 * TestAdapter with plain strings.
	 */
	private class ImportContactsTask extends AsyncTask<Void, Void, String> {
		private Context context;
		public ImportContactsTask(Context context) {
			this.context = context;
		}
		
		protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
		}
		
		protected String doInBackground(Void... params) {
		
			List<String> contact_names = new ArrayList<String>();
			// A null projection asks for every column, and rows come back in the provider's
			// default order; sorting happens after the loop.
			cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			if(cursor != null) 
			{
				cursor.moveToFirst();

			    for ( int i=0 ; i< cursor.getCount() ; i++ ) 
			    {
			    	String contact_id = null;
			    	String contact_name = null;
			    	boolean flag = false;
			        
			    	try
			    	{

			    		contact_id = cursor.getString(cursor.getColumnIndex(
		                       ContactsContract.Contacts._ID));
			    		
			             contact_name = cursor.getString(cursor.
		                       getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			                           
			             // A missing name, or the literal text "null", is not treated as a
			             // duplicate, but the check below still drops it because it becomes
			             // "Noname".
			             if(contact_name == null || contact_name.equals("null"))
                     {
                         flag = false;
                     }
			             else
                     {
                         // duplicate display names are skipped
                         if(contact_names.contains(contact_name))
                         {
                             flag = true;
                         }
                         else
                         {
                             contact_names.add(contact_name);
                             flag = false;
                         }
                     }

			    	}
			    	catch(Exception ex)
			    	{
			    		ex.printStackTrace();
			    		contact_name = "Noname";
			    		flag = false;
			    	}

                if(contact_name == null)
                {
                    contact_name =  "Noname";
                }

                // A record is kept only when it is not a repeat of an earlier display name and the
                // name is not "noname" in any letter case, so a read failure never yields a row.
                if(!flag && !contact_name.toLowerCase().equals("noname"))
                {
                    JSONObject contact = new JSONObject();
                    try
                    {
                        contact.put("name", contact_name);
                        // The contact id is stored as "position"; MyAdapter tells header rows from
                        // contact rows by whether this key is JSON null.
                        contact.put("position", contact_id);
                        contact.put("sort_by_name", contact_name.toLowerCase());
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    contacts.add(contact);
                }

			        cursor.moveToNext();
			    }
	
			    // Sorting in place on the background thread, before onPostExecute builds the
			    // adapter that reads the list.
			    sort(contacts);
					
				cursor.close();
			}
			return null;
		}
		
		protected void onPostExecute(String status) 
		{
            try 
            {
            	// MyAdapter's constructor inserts the letter headers and assigns initials and
            	// avatar types to each record.
            	adapter = new MyAdapter(context);
			} 
            catch (JSONException e) 
			{
				e.printStackTrace();
			}
        	
        	listview.setAdapter(adapter);
        
        	progressBar.setVisibility(View.GONE);

        	listview.setOnItemClickListener(new OnItemClickListener() 
        	{
        		@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
				{
				
        			// For this adapter getItem returns the "name" field, which the lookup below
        			// matches against DISPLAY_NAME.
        			String name = (String) adapter.getItem(position);
        			
        			Cursor cursor1=null;
	             
	            	List<String> phones = new ArrayList<String>();
	            	List<String> emails = new ArrayList<String>();
	            	List<String> contact_ids = new ArrayList<String>();
	            	String contact_id = "";
	            	
	            	try
	            	{	            	
	            	
		            	cursor1 = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		         		
		         		if(cursor1 != null)
		         		{
		         			cursor1.moveToFirst();
		         			
		         			for(int i=0;i<cursor1.getCount();i++)
		         			{
		         				try
			     		    	{
		         				 contact_id = cursor1.getString(cursor1.
				                       getColumnIndex(ContactsContract.Contacts._ID));
			                     String contact_name = cursor1.getString(cursor1.
			                           getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				                
				                if(name.equals(contact_name))
				                {
				                	contact_ids.add(contact_id);
				                } 
		     		    	}
		     		    	catch(Exception ex)
		     		    	{
		     		    		ex.printStackTrace();
		     		    	}
			                
						                cursor1.moveToNext();
		         			}
		         		}
		         		
		         		cursor1.close();
		         		
		         		for(int i=0; i<contact_ids.size();i++)
		         		{
			         		Cursor cursorPhone = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = " + contact_ids.get(i), null, null);
							while (cursorPhone.moveToNext()) 
							{
		
							   String phoneNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
						
							   if(!phones.contains(phoneNumber))
								{							   
								   phones.add(phoneNumber);
								}
				            }
							
							cursorPhone.close();
							
							Cursor cursorEmail = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,ContactsContract.CommonDataKinds.Email.CONTACT_ID +" = " + contact_ids.get(i), null, null);
							while (cursorEmail.moveToNext()) 
							{
		
							   String emailID = cursorEmail.getString(cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
							   if(!emails.contains(emailID))
								{
								   emails.add(emailID);
								}
				            }
		         		
							cursorEmail.close();
		         		}

		            	String all_phones = "";
						
		            	if(phones.size() > 0)
		            	{
							StringBuilder sb_phone = new StringBuilder();
			            	for(String phone : phones)
			            	{	
			            		sb_phone.append(phone + ";");
			            	}
			            	all_phones = sb_phone.substring(0, sb_phone.length() - 1);
		            	}

						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Try Wintu Android Application!");
						sendIntent.putExtra(Intent.EXTRA_TEXT, "Chat with your friends. Please visit: https://play.google.com/store/apps/details?id=com.ellenor.scrapbook");

						if(phones.size() > 0)
						{
							sendIntent.putExtra("address", all_phones);
						}
						if(emails.size() > 0)
						{
							sendIntent.putExtra(Intent.EXTRA_EMAIL, emails.toArray(new String[emails.size()]));
						}
						startActivity(Intent.createChooser(sendIntent, "  Tell friends about Wintu via: "));
	            	}
	            	catch(Exception ex)
	            	{
	            		ex.printStackTrace();
	            	}
				}
			});

        	listview.setOnScrollListener(new OnScrollListener()
            {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) 
				{
					scroll_state=scrollState;
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
									 int visibleItemCount, int totalItemCount) 
				{
            		try
	            	{
						if(firstVisibleItem != 0)
						{
			        		// Away from the top the header shows the "slovo" letter of the first
			        		// visible row; at the top it shows the first row's name, which is the
			        		// opening header letter.
			        		String header_text = adapter.getFirstLetter(firstVisibleItem);
			        		
			        		if(!headerText.getText().toString().equals(header_text))
			        		{
			        			headerText.setText(header_text);
							}
						}
						else
						{
							headerText.setText(adapter.getFirstLetter());
						}

	            	}
	            	catch(Exception ex)
	            	{
	            		ex.printStackTrace();
	            	}
            	}
            });	        	
        }
	}

	/**
	 * Orders records by String.compareTo on the lowercase "sort_by_name" values; a record without
	 * that key compares as equal to the other one.
	 */
	void sort(List<JSONObject> contacts) 
	{
		final Locale loc = getResources().getConfiguration().locale;
		
		Collections.sort(contacts, new Comparator<JSONObject>() 
		{
		    public int compare(JSONObject a, JSONObject b) 
		    {
		        
		    	String valA;
		        String valB;
		        try 
		        {
		            valA = a.getString("sort_by_name");
		            valA.toUpperCase(loc);
		            valB = b.getString("sort_by_name");
		            valB.toUpperCase(loc);

		        } 
		        catch (JSONException e) 
		        {
		            e.printStackTrace();
		            return 0;
		        }

		        return valA.compareTo(valB);
		    }
		});
	}

  /**
   * JSON-backed adapter: rows come from getAphabeticalList, with one header object per initial
   * letter followed by the contacts that start with it.
   */
  private class MyAdapter extends BaseAdapter implements Filterable, SectionIndexer
  {
    private Context context;
    List<JSONObject> filter_list = new ArrayList<JSONObject>();

    String[] sections;
    HashMap<String, Integer> mapIndex;

    public MyAdapter(Context c) throws JSONException
    {
      context = c;

      // Header objects carry the letter as their name and come first in each run, so mapIndex
      // below maps each letter to its header row.
      filter_list = getAphabeticalList(contacts);

    mapIndex = new LinkedHashMap<String, Integer>();

    // A LinkedHashMap keeps letters in first-seen order; the sort that follows sets the order of
    // the fast-scroll sections.
    for (int i = 0; i < filter_list.size(); i++)
    {
      String name = filter_list.get(i).getString("name");
      String ch = name.substring(0, 1);
      ch = ch.toUpperCase(Locale.getDefault());

      // only the first position of each letter is kept
      if(!mapIndex.containsKey(ch))
      {
        mapIndex.put(ch, i);
      }
    }

    Set<String> sectionLetters = mapIndex.keySet();

    // create a list from the set to sort
    ArrayList<String> sectionList = new ArrayList<>(sectionLetters);

    Collections.sort(sectionList);

    sections = new String[sectionList.size()];

    sectionList.toArray(sections);
    }

    @Override
    public int getPositionForSection(int sectionIndex)
    {
      // Returns the row of the header for that letter; the index is valid only within the sections
      // array built above.
      return mapIndex.get(sections[sectionIndex]);
    }

    public int getSectionForPosition(int position)
    {
      return 0;
    }

    public Object[] getSections()
    {
      return sections;
    }

    public int getCount() {
      return filter_list.size();
    }

    /**
     * Both header rows and contact rows return their "name"; for a header that is the single
     * letter.
     */
    public Object getItem(int position) {
      try {
        return filter_list.get(position).getString("name");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return null;
    }

    public long getItemId(int position) {
      return 0;
    }

    /**
     * With rows present this is the first row's name, which is the opening header letter; an empty
     * list yields a single space.
     */
    public String getFirstLetter() throws JSONException
    {
      String slovo = " ";
      if(filter_list.size() > 0)
      {
        if(filter_list.size() > 0)
        {
          JSONObject obj = filter_list.get(0);
          slovo = obj.getString("name");
        }
      }
      return slovo;
    }

    /**
     * Contact rows return their "slovo" initial, while header rows have no such key and yield a
     * single space, as does an empty list.
     */
    public String getFirstLetter(int position) throws JSONException
    {
      String slovo = " ";
      if(filter_list.size() > 0)
      {
        JSONObject obj = filter_list.get(position);

        if(obj.has("slovo") && !obj.isNull("slovo"))
        {
          slovo = obj.getString("slovo");
        }
      }

      return slovo;
    }

    /**
     * Hides header rows entirely, and for contact rows shows the letter, the initials, an avatar
     * picked by avatar_type and the name with the search match highlighted.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {

      try {
        Typeface typeface_medium = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
        Typeface typeface_regular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
        Typeface typeface_bold = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");

        // Removes the list's divider; each row shows its own divider view instead.
        listview.setDivider(null);


          if(filter_list.size() > 0)
          {
            int avatar_type = 1;
            JSONObject contact = filter_list.get(position);

            String name = contact.getString("name");
            ViewHolder holder;

            if(convertView == null)
            {
              LayoutInflater inflater = getLayoutInflater();
              convertView = inflater.inflate(R.layout.list_item_phonebook, null);

              holder = new ViewHolder();
              holder.letter = convertView.findViewById(R.id.phonebook_list_item_letter);
              holder.letter.setTypeface(typeface_bold);

              holder.avatar_text = convertView.findViewById(R.id.phonebook_list_avatar_text);
              holder.avatar_text.setTypeface(typeface_regular);

              holder.image = convertView.findViewById(R.id.phonebook_list_item_image);
              holder.name = convertView.findViewById(R.id.phonebook_list_item_name);
              holder.name.setTypeface(typeface_regular);

              holder.divider_line = convertView.findViewById(R.id.phonebook_breaking_line);

              convertView.setTag(holder);
            }
            else
            {
              holder = (ViewHolder) convertView.getTag();
            }

            String text = edittext_search1.getText().toString();

            // letter header rows carry no position and are hidden
            if(contact.isNull("position"))
            {
              holder.letter.setVisibility(View.GONE);
              holder.image.setVisibility(View.GONE);
              holder.avatar_text.setVisibility(View.GONE);
              holder.name.setVisibility(View.GONE);
              holder.divider_line.setVisibility(View.GONE);

            }
            else
            {
              holder.letter.setVisibility(View.VISIBLE);
              holder.letter.setText(contact.getString("slovo"));
              holder.image.setVisibility(View.VISIBLE);
              holder.avatar_text.setVisibility(View.VISIBLE);
              holder.avatar_text.setText(contact.getString("first_letters"));
              holder.divider_line.setVisibility(View.VISIBLE);


              // Types 2 to 4 choose their drawables and every other value falls back to the first
              // colour.
              avatar_type = contact.getInt("avatar_type");

              switch(avatar_type)
              {
                case 2:
                  holder.image.setImageResource(R.drawable.avatar_color2);
                  break;
                case 3:
                  holder.image.setImageResource(R.drawable.avatar_color3);
                  break;
                case 4:
                  holder.image.setImageResource(R.drawable.avatar_color4);
                  break;
                default:
                  holder.image.setImageResource(R.drawable.avatar_color1);
                  break;
              }

              holder.name.setVisibility(View.VISIBLE);

              // Finds the search text case-insensitively; for example, "an" in "Joanna" starts at
              // 2, so characters 2 to 4 get the bold coloured style. An empty search matches at 0
              // with zero length and styles nothing.
              Integer len_int = name.toLowerCase().indexOf(text.toLowerCase());
              Integer start_int = len_int;

              Integer len_cha = len_int + text.length();
              Integer end_int = len_cha;

              if(len_int != -1)
              {
                Spannable WordtoSpan = new SpannableString(name);
                final ColorStateList textview_color_orange = new ColorStateList(new int[][] { new int[0] }, new int[] { Color.rgb(255,165,0) });
                WordtoSpan.setSpan(new TextAppearanceSpan(null,Typeface.BOLD,-1, textview_color_orange,null),
                        start_int, end_int, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.name.setText(WordtoSpan);

              }
              else
              {
                holder.name.setText(name);
              }
            }


          }
      }
      catch(JSONException ex)
      {
        ex.printStackTrace();
      }
      return convertView;
    }

    public Filter getFilter()
    {
      // A fresh Filter is made for each call; filtering runs on a worker thread and results are
      // published on the UI thread.
      return new Filter()
      {
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {

          // The matches are plain contact records, so getAphabeticalList adds the header rows back
          // before the list is redrawn.
          filter_list.clear();
          filter_list = getAphabeticalList((ArrayList<JSONObject>)results.values);
          notifyDataSetChanged();

        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
          // Perform filtering operation

          FilterResults results=new FilterResults();
          List<JSONObject> FilteredArrayNames = new ArrayList<JSONObject>();

          // Case-insensitive substring match over the full contacts list, not just the currently
          // shown rows.
          String letter = constraint.toString().toLowerCase();
          for (JSONObject contact : contacts)
          {

            try
            {
              String name = contact.getString("name");

              name = name.toLowerCase();

              if(name.contains(letter))
              {
                FilteredArrayNames.add(contact);
              }

            }
            catch (JSONException e)
            {
              e.printStackTrace();
            }
          }

          results.count=FilteredArrayNames.size();
          results.values=FilteredArrayNames;

          return results;
        }
      };
    }
  }
	
	/**
	 * Copies contacts into a new list, inserting a header object before each run with a new
	 * uppercase initial; the input is expected to be sorted, or a letter can get several headers.
	 * It also writes "first_letters", "slovo" and "avatar_type" into each passed contact object in
	 * place.
	 */
	List<JSONObject> getAphabeticalList(List<JSONObject> contacts)
	{
        String slovo = "";
		char number_letter=0;
		// The sentinel differs from every letter a name is expected to start with, so the first
		// contact always opens a header.
		char old_letter = '%';
		
		List<JSONObject> a_contacts = new ArrayList<JSONObject>();
		// Reset here because the count is recomputed on each call, including every filter pass.
		number_of_letters = 0;

		for(int i=0; i<contacts.size(); i++)
		{
			try
			{
				JSONObject contact = contacts.get(i);
				String name = contact.getString("name");
				
				slovo = String.valueOf(name.charAt(0));
                number_letter=Character.toUpperCase(slovo.charAt(0));
				
				// a header row without position opens every new initial letter
				if(old_letter!=number_letter)
				{
					// x counts contacts within the current letter and feeds the avatar colour
					// choice below.
					x=0;
					number_of_letters++;
				
					JSONObject dots_contact = new JSONObject();
					dots_contact.put("position", JSONObject.NULL);
					dots_contact.put("checked", false);
					dots_contact.put("name", number_letter+"");
					
					a_contacts.add(dots_contact);
					old_letter = number_letter;
				}	
								
				if(name != null)
                {
                    if (name.trim().length() > 0)
                    {
                        // Trims and collapses runs of spaces so split yields no empty words; for
                        // example "  mary   ann smith" becomes "mary ann smith" and the initials
                        // "MA".
                        name = name.trim().replaceAll(" +", " ");
                        String[] parts = name.split(" ");

                        if (parts.length >= 2) {
                            String name1 = parts[0];
                            String name2 = parts[1];
                            String letters = name1.substring(0, 1).toUpperCase() + name2.substring(0, 1).toUpperCase();
                            contact.put("first_letters", letters);
                        }

                        if (parts.length == 1) {
                            String name1 = parts[0];
                            String letters = name1.substring(0, 1).toUpperCase();

                            contact.put("first_letters", letters);
                        }
                        // split on a non-empty trimmed string always yields at least one word, so
                        // the "##" placeholder is reached in practice through the blank-name
                        // branch.
                        if (parts.length == 0) {
                            contact.put("first_letters", "##");
                        }
                    } else {
                        contact.put("first_letters", "##");
                    }
                }
   	
					contact.put("slovo", number_letter+"");
		            // start lands between 5 and 10, redrawn for each contact.
		            int start=5;
		            Random rand=new Random(); 
		            start+= rand.nextInt(6);
		            // Every case maps n to (n mod 4) + 1, so the type cycles 1 to 4; for example x
		            // = 2 and start = 7 give 9 and type 2. The random offset makes colours vary
		            // from one call to the next.
		            switch((x+start)%12)
		            {
		              case 0:
		            	  contact.put("avatar_type", 1);
		            	  break;
		              case 1:
		            	  contact.put("avatar_type", 2);
		            	  break;
		              case 2:
		            	  contact.put("avatar_type", 3);
		            	  break;
		              case 3:
		            	  contact.put("avatar_type", 4);
		            	  break;
		              case 4:
		            	  contact.put("avatar_type", 1);
		            	  break;	
		              case 5:
		            	  contact.put("avatar_type", 2);
		            	  break;	
		              case 6:
		            	  contact.put("avatar_type", 3);
		            	  break;	
		              case 7:
		            	  contact.put("avatar_type", 4);
		            	  break;	
		              case 8:
		            	  contact.put("avatar_type", 1);
		            	  break;	
		              case 9:
		            	  contact.put("avatar_type", 2);
		            	  break;	
		              case 10:
		            	  contact.put("avatar_type", 3);
		            	  break;	
		              case 11:
		            	  contact.put("avatar_type", 4);
		            	  break;	
		              default:
		            	  contact.put("avatar_type", 1);
		            	  break;			            	    
		            }
		            x++;
		            
					a_contacts.add(contact);
			}
			catch(JSONException ex)
			{
				ex.printStackTrace();
			}
		}
		
		return a_contacts;
	}

    /**
     * The system back key returns to ChooseFriendActivity and closes this screen, clearing
     * anything above that activity.
     */
    @Override
    public void onBackPressed() {

    Intent i = new Intent(this.getApplicationContext(), ChooseFriendActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(i);
    finish();

  }

    /**
     * On Android 5.0 and later, drawing the system bar backgrounds must be enabled and
     * translucency cleared for setStatusBarColor to take effect.
     */
    private void setActionBarColor()
    {
        if(Build.VERSION.SDK_INT >= 21)
        {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.color_status_bar));
        }
        // progressBar is assigned here rather than in onCreate, which is why this method has to be
        // called before a loading task starts.
        progressBar = findViewById(R.id.phonebook_progressbar);
    }

    /**
     * Loads distinct contact display names into contactsList on a background thread, then installs
     * TestAdapter and the list's scroll and click listeners on the UI thread.
     */
    private class GetPhoneContacts extends AsyncTask<Void, Void, String>
    {
        private Context context;
        public GetPhoneContacts(Context context)
        {
            this.context = context;
        }

        protected void onPreExecute()
        {
            progressBar.setVisibility(View.VISIBLE);
            // Cleared on the UI thread before the background pass refills it, so a reload does not
            // append to earlier names.
            contactsList.clear();
        }

        protected String doInBackground(Void... params)
        {

            // All columns and rows of the contacts table; only the ID and display name are read.
            cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if(cursor != null)
            {
                cursor.moveToFirst();

                for ( int i=0 ; i< cursor.getCount() ; i++ )
                {
                    try
                    {
                        cursor.getString(cursor.getColumnIndex(
                                ContactsContract.Contacts._ID));

                        String contact_name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        // Drops missing names and the literal text "null"; contains() makes this a
                        // linear scan per row, so a name shared by several contacts is listed
                        // once.
                        if(contact_name != null && !contact_name.equals("null")
                                && !contactsList.contains(contact_name))
                        {
                            contactsList.add(contact_name);
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    cursor.moveToNext();
                }

                // Case-insensitive order is what getContactFilteredList relies on to group each
                // initial letter into one contiguous run.
                Collections.sort(contactsList, String.CASE_INSENSITIVE_ORDER);

                cursor.close();
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground, so contactsList is complete when TestAdapter
         * copies it.
         */
        protected void onPostExecute(String status)
        {

            try
            {
				// Replaces any adapter the search watcher may have made earlier, so the list
				// always shows one built from the finished contactsList.
				testAdapter = new TestAdapter();

                listview.setAdapter(testAdapter);
				
                progressBar.setVisibility(View.GONE);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            // Keeps the floating header in step with the letter of the first visible row; this
            // replaces any earlier scroll listener.
            listview.setOnScrollListener(new OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount)
                {
                    try
                    {
                        // Header rows are hidden, so the first visible row can be a header; its
                        // string is the letter itself, which gives the same initial either way.
                        if(firstVisibleItem != 0)
                        {
                            String header_text = testAdapter.getFirstLetter(firstVisibleItem);

                            if(!headerText.getText().toString().equals(header_text))
                            {
                                headerText.setText(header_text.toUpperCase());
                            }
                        }
                        else
                        {
                            // At the top of the list position 0 is the first letter's header row;
                            // an empty list yields an empty header.
                            headerText.setText(testAdapter.getFirstLetter(firstVisibleItem).toUpperCase());
                        }

                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });

            // The tapped row's string is used as a display name to find matching contacts; names
            // shared by several contacts collect everyone's numbers and emails.
            listview.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,int position, long id)
                {

                    // getItem returns the raw string at that row, either a contact name or a
                    // header letter.
                    String name = (String) testAdapter.getItem(position);

                    Cursor cursor1=null;

                    List<String> phones = new ArrayList<String>();
                    List<String> emails = new ArrayList<String>();
                    List<String> contact_ids = new ArrayList<String>();
                    String contact_id = "";

                    try
                    {

                        // Contacts are searched again by exact display name because the adapter
                        // keeps only names, not contact ids.
                        cursor1 = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

                        if(cursor1 != null)
                        {
                            cursor1.moveToFirst();

                            for(int i=0;i<cursor1.getCount();i++)
                            {
                                try
                                {
                                    contact_id = cursor1.getString(cursor1.
                                            getColumnIndex(ContactsContract.Contacts._ID));
                                    String contact_name = cursor1.getString(cursor1.
                                            getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                                    // Exact, case-sensitive match, so contacts whose names differ
                                    // only in case are not included.
                                    if(name.equals(contact_name))
                                    {
                                        contact_ids.add(contact_id);
                                    }
                                }
                                catch(Exception ex)
                                {
                                    ex.printStackTrace();
                                }

                                cursor1.moveToNext();
                            }
                        }

                        cursor1.close();

                        // One phone query and one email query per matched id, each filtered by
                        // CONTACT_ID; repeats across contacts are removed by the contains checks.
                        for(int i=0; i<contact_ids.size();i++)
                        {
                            Cursor cursorPhone = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = " + contact_ids.get(i), null, null);
                            while (cursorPhone.moveToNext())
                            {

                                String phoneNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));

                                if(!phones.contains(phoneNumber))
                                {
                                    phones.add(phoneNumber);
                                }
                            }

                            cursorPhone.close();

                            Cursor cursorEmail = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,ContactsContract.CommonDataKinds.Email.CONTACT_ID +" = " + contact_ids.get(i), null, null);
                            while (cursorEmail.moveToNext())
                            {

                                String emailID = cursorEmail.getString(cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                                if(!emails.contains(emailID))
                                {
                                    emails.add(emailID);
                                }
                            }

                            cursorEmail.close();
                        }

                        // Numbers are joined with ";", for example ["555 1", "555 2"] becomes "555
                        // 1;555 2;" and the substring drops the final separator.
                        String all_phones = "";

                        if(phones.size() > 0)
                        {
                            StringBuilder sb_phone = new StringBuilder();
                            for(String phone : phones)
                            {
                                sb_phone.append(phone + ";");
                            }
                            all_phones = sb_phone.substring(0, sb_phone.length() - 1);
                        }

                        // A plain-text ACTION_SEND with subject and body; the receiving app picks
                        // which extras it uses.
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Try Wintu Android Application!");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Chat with your friends. Please visit: https://play.google.com/store/apps/details?id=com.ellenor.scrapbook");

                        // The "address" extra carries the joined numbers and is added only when at
                        // least one number was found.
                        if(phones.size() > 0)
                        {
                            sendIntent.putExtra("address", all_phones);
                        }
                        // EXTRA_EMAIL takes a String array and is added only when at least one
                        // email was found.
                        if(emails.size() > 0)
                        {
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, emails.toArray(new String[emails.size()]));
                        }
                        // The chooser lets the user pick the app each time instead of using a
                        // default handler.
                        startActivity(Intent.createChooser(sendIntent, "  Tell friends about Wintu via: "));
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * Adapter over plain strings whose per-row lists share indexes: names with header letters,
     * initials, avatar colours, plus the section letters and mapIndex; the constructor and the
     * filter build them the same way.
     */
    private class TestAdapter extends BaseAdapter implements SectionIndexer, Filterable
    {
        /**
         * Row strings: each header letter followed by the names that start with it, in
         * case-insensitive order.
         */
        List<String> contactsFilteredList = new ArrayList<String>();
        /**
         * Initials text per row from UtilityFunctions, read at the same index as
         * contactsFilteredList.
         */
        List<String> contactsFirstLetter = new ArrayList<String>();
        /**
         * Colour code per row, compared against the codes in getView's switch to choose the avatar
         * drawable.
         */
        List<String> contactAvatarColors = new ArrayList<String>();
        List<String> sections = new ArrayList<>();

        UtilityFunctions uf;
        /**
         * Maps each uppercase initial to its header row; getView also uses its values to recognise
         * header rows.
         */
        HashMap<String, Integer> mapIndex;


        public TestAdapter()
        {

            mapIndex = new LinkedHashMap<String, Integer>();

            // Built from contactsList, so an adapter made before loading finishes starts with no
            // rows.
            contactsFilteredList = getContactFilteredList();

            uf = new UtilityFunctions();
            // Header letters are passed in as well, so this array keeps one entry per row and
            // stays aligned with the list.
            String[] setalist = uf.getFirstLetters(contactsFilteredList.toArray(new String[0]));
            contactsFirstLetter = new ArrayList<String>(Arrays.asList(setalist));

            String[] avatarColors = uf.getAvatarColors(contactsFilteredList.size());
            contactAvatarColors = new ArrayList<String>(Arrays.asList(avatarColors));

          // Because each letter's header is the first string with that initial, the position
          // stored for a letter is its header row.
          for (int i = 0; i < contactsFilteredList.size(); i++)
          {
            String name = contactsFilteredList.get(i);
            String ch = name.substring(0, 1);
            ch = ch.toUpperCase(Locale.getDefault());

            // only the first position of each letter is kept
            if (!mapIndex.containsKey(ch))
            {
              mapIndex.put(ch, i);
            }

          }

          Set<String> sectionLetters = mapIndex.keySet();

          // create a list from the set to sort
          ArrayList<String> sectionList = new ArrayList<>(sectionLetters);

          // Sorts the section letters for the fast-scroll index; a LinkedHashMap's key set would
          // otherwise keep first-seen order.
          Collections.sort(sectionList);

          sections = sectionList;
        }

        /**
         * Returns the lowercased first character of the row's string; callers uppercase it for
         * display.
         */
        public String getFirstLetter(int position)
        {
			if(contactsFilteredList.size() == 0)
			{
				return "";
			}

            // For a header row this is the letter itself, so headers and names give the same
            // initial.
            return String.valueOf(contactsFilteredList.get(position).toLowerCase().charAt(0));
        }

        @Override
        public int getCount()
        {
            // Both the constructor and the filter assign a list, so the null branch covers only an
            // unassigned field.
            if(contactsFilteredList == null)
            {
                return 0;
            }
            else
            {
                return contactsFilteredList.size();
            }

        }

        @Override
        public Object getItem(int position)
        {
            // Header rows return their letter, contact rows the display name.
            return contactsFilteredList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Builds or recycles a row, hides it if it is a header, and otherwise shows the initial
         * letter, avatar, initials and the name with the search match highlighted.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v;

            ViewHolder holder;

            // New rows store their ViewHolder in the tag; recycled rows read it back instead of
            // looking up children again.
            if(convertView == null)
            {
                v = getLayoutInflater().inflate(R.layout.list_item_phonebook, null);

                holder = new ViewHolder();

                holder.letter = (TextView) v.findViewById(R.id.phonebook_list_item_letter);

                holder.avatar_text = (TextView) v.findViewById(R.id.phonebook_list_avatar_text);

                holder.image = (ImageView) v.findViewById(R.id.phonebook_list_item_image);
                holder.name = (TextView) v.findViewById(R.id.phonebook_list_item_name);

                holder.divider_line = v.findViewById(R.id.phonebook_breaking_line);


                v.setTag(holder);
            }
            else
            {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            // Read at draw time so highlighting follows the current search text even between
            // filter passes.
            String text = edittext_search1.getText().toString();
            String contact = contactsFilteredList.get(position);

            // the first row of each letter is the letter header entry and is hidden
            if(mapIndex.containsValue(position))
            {
                // Every child is hidden so a header leaves no visible content; a recycled row is
                // made visible again in the else branch.
                holder.letter.setVisibility(View.GONE);
                holder.image.setVisibility(View.GONE);
                holder.avatar_text.setVisibility(View.GONE);
                holder.name.setVisibility(View.GONE);
                holder.divider_line.setVisibility(View.GONE);
            }
            else
            {
                holder.letter.setVisibility(View.VISIBLE);
                // Uppercased first character of the name, matching the floating header's letter.
                holder.letter.setText(String.valueOf(contactsFilteredList.get(position).toUpperCase().charAt(0)));
                holder.image.setVisibility(View.VISIBLE);

                // Unrecognised codes fall through to the first avatar drawable.
                String color = contactAvatarColors.get(position);

                switch(color)
                {
                    case "#f7921e":
                        holder.image.setImageResource(R.drawable.avatar_color4);
                        break;
                    case "#eb1e63":
                        holder.image.setImageResource(R.drawable.avatar_color3);
                        break;
                    case "#9d27b1":
                        holder.image.setImageResource(R.drawable.avatar_color2);
                        break;
                    case "#01bbd4":
                        holder.image.setImageResource(R.drawable.avatar_color1);
                        break;
                    default:
                        holder.image.setImageResource(R.drawable.avatar_color1);
                        break;
                }

                holder.avatar_text.setVisibility(View.VISIBLE);
                holder.avatar_text.setText(contactsFirstLetter.get(position));
                holder.divider_line.setVisibility(View.VISIBLE);
                holder.name.setVisibility(View.VISIBLE);
                holder.name.setText(contactsFilteredList.get(position));

                // Case-insensitive match position: searching "bo" in "Bob" gives 0, so characters
                // 0 to 2 are styled. An empty search gives a zero-length span that changes
                // nothing.
                Integer len_int = contact.toLowerCase().indexOf(text.toLowerCase());
                Integer start_int = len_int;

                Integer len_cha = len_int + text.length();
                Integer end_int = len_cha;

                if(len_int != -1)
                {
                    Spannable WordtoSpan = new SpannableString(contact);
                    final ColorStateList textview_color_orange = new ColorStateList(new int[][] { new int[0] }, new int[] { Color.rgb(255,165,0) });
                    WordtoSpan.setSpan(new TextAppearanceSpan(null,Typeface.BOLD,-1, textview_color_orange,null),
                            start_int, end_int, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    holder.name.setText(WordtoSpan);

                }
                else
                {
                    holder.name.setText(contact);
                }
            }

            return v;
        }

        /**
         * Maps a fast-scroll section to its header row through the sorted letter list and
         * mapIndex.
         */
        @Override
        public int getPositionForSection(int section)
        {
            return mapIndex.get(sections.get(section));
        }

        @Override
        public int getSectionForPosition(int position)
        {
            return 0;
        }

        @Override
        public Object[] getSections()
        {
            // Returns a fresh array on every call, built from the current sections list.
            return sections.toArray();
        }

        @Override
        public Filter getFilter()
        {
            // A new Filter per call; performFiltering runs on a worker thread and publishResults
            // on the UI thread.
            return new Filter()
            {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results)
                {

                    // performFiltering built the new lists on its worker thread; they are installed
                    // together here on the UI thread, where getView reads them, and redrawn.
                    Object[] lists = (Object[]) results.values;
                    // The element order must match the array built at the end of performFiltering.
                    contactsFilteredList = (List<String>) lists[0];
                    contactAvatarColors = (List<String>) lists[1];
                    contactsFirstLetter = (List<String>) lists[2];
                    sections = (List<String>) lists[3];
                    mapIndex = (HashMap<String, Integer>) lists[4];
                    notifyDataSetChanged();


                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint)
                {
                    // Perform filtering operation
                    // This runs on the filter's worker thread. The name list, initials, colours,
                    // sections and mapIndex are built here and handed to publishResults together,
                    // so their indexes keep matching.

                    String letter = constraint.toString().toLowerCase();

                    FilterResults results= new FilterResults();
                    List<String> FilteredArrayNames = new ArrayList<String>();
                    HashMap<String,Integer> map = new LinkedHashMap<String,Integer>();


                    // Matching is a case-insensitive substring test against the full contactsList,
                    // so each search starts from every name, not the current rows.
                    for(int i=0; i<contactsList.size(); i++)
                    {
                        String contact_name = contactsList.get(i);

                        if(contact_name.toLowerCase().contains(letter))
                        {
                            FilteredArrayNames.add(contact_name);
                        }
                    }
                    // Adds header letters back for the matches; for example "bo" against ["anna",
                    // "bert", "Bob"] keeps "Bob" and yields ["B", "Bob"].
                    List<String> sorted_contactsFilteredList = getContactFilteredList(FilteredArrayNames);

                    // Guards against a missing helper before it builds the initials and colours.
                    if(uf == null)
                        uf = new UtilityFunctions();
	
                    // Computed from the list that already includes headers, so indexes line up
                    // with the filtered rows.
                    String[] setalist = uf.getFirstLetters(sorted_contactsFilteredList.toArray(new String[0]));
                    List<String> sorted_contactsFirstLetter = new ArrayList<String>(Arrays.asList(setalist));

                    String[] avatarColors = uf.getAvatarColors(sorted_contactsFilteredList.size());
                    List<String> sorted_contactAvatarColors = new ArrayList<String>(Arrays.asList(avatarColors));

                    // Records each letter's first row, which is its header, giving {"B": 0} in the
                    // example above.
                    for (int i = 0; i < sorted_contactsFilteredList.size(); i++)
                    {
                        String name = sorted_contactsFilteredList.get(i);
                        String ch = name.substring(0, 1);
                        ch = ch.toUpperCase(Locale.getDefault());
						
                        // only the first position of each letter is kept
                        if (!map.containsKey(ch))
                        {
                            map.put(ch, i);
                        }
                    }
					
                    Set<String> sectionLetters = map.keySet();
					
					// create a list from the set to sort
                    ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
					
                    Collections.sort(sectionList);

                    // The count is unused by publishResults, which reads only the values array.
                    results.count=sorted_contactsFilteredList.size();
                    results.values=new Object[] {sorted_contactsFilteredList, sorted_contactAvatarColors,
                            sorted_contactsFirstLetter, sectionList, map};

                    return results;
                }
            };
        }
    }

    // names mixed with one upper-case letter entry per initial, sorted case-insensitively
    List<String> getContactFilteredList()
    {

        // Stays empty when contactsList is empty or an exception is caught.
        List<String> sorted_contactsFilteredList = new ArrayList<>();

        try
        {
            if(contactsList != null && contactsList.size() > 0)
            {
                sorted_contactsFilteredList = new ArrayList<>();

                // The sentinel differs from every expected initial, so the first name always gets
                // a header.
                char old_letter = '%';

                for(int i=0; i< contactsList.size(); i++)
                {
                    String name = contactsList.get(i);
                    // Grouping uses the uppercase first character, so "anna" and "Adam" share one
                    // "A" header.
                    char letter_type = Character.toUpperCase(name.charAt(0));

                    // A header is added whenever the initial differs from the previous name's;
                    // this relies on contactsList already being in case-insensitive order.
                    if (old_letter != letter_type)
                    {
                        sorted_contactsFilteredList.add(String.valueOf(letter_type));
                        old_letter = letter_type;
                    }
                    sorted_contactsFilteredList.add(name);
                }

                // The re-sort keeps each single-letter header first in its run, since it is a
                // prefix of every name in that run; for a name that equals the letter, the stable
                // sort leaves the earlier-added header ahead.
                Collections.sort(sorted_contactsFilteredList, String.CASE_INSENSITIVE_ORDER);
            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return sorted_contactsFilteredList;
    }

    /**
     * Same construction as the no-argument version, but over the given names, as used by the
     * filter on its worker thread.
     */
    List<String> getContactFilteredList(List<String> names)
    {

        List<String> sorted_contactsFilteredList = new ArrayList<>();

        // A null or empty input yields an empty list, so the filter then shows no rows.
        if(names != null)
        {
            try
            {
				if(names.size() > 0)
				{
		            // The sentinel forces a header before the first name.
		            char old_letter = '%';

		            for(int i=0; i< names.size(); i++)
		            {
		                String name = names.get(i);
		                char letter_type = Character.toUpperCase(name.charAt(0));

		                if (old_letter != letter_type)
		                {
		                    sorted_contactsFilteredList.add(String.valueOf(letter_type));
		                    old_letter = letter_type;
		                }
		                sorted_contactsFilteredList.add(name);
		            }
                    // Case-insensitive re-sort, so the input need not be sorted for grouping here,
                    // though unsorted input can yield a repeated header letter.
                    Collections.sort(sorted_contactsFilteredList, String.CASE_INSENSITIVE_ORDER);
				}
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return sorted_contactsFilteredList;
    }


}
