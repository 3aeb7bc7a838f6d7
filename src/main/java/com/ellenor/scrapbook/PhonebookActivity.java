/*
 * Shows the device's contact names in a searchable list grouped by letter, and acts on the contact
 * the user taps. On creation it asks for the contacts permission where needed. GetPhoneContacts
 * then reads display names off the main thread into contactsList and, once done, installs a
 * TestAdapter on the list view along with scroll and click listeners. TestAdapter puts a
 * one-letter header row before each first-letter group and feeds the fast-scroll index, and its
 * Filter rebuilds all of this from contactsList as the search text changes. A tapped name is
 * traced back to contact ids, whose phones and emails are either handed to FriendTalkActivity
 * through the static Contact fields or offered in a share chooser, depending on the "pp" extra.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

import com.ellenor.scrapbook.library.Contact;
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

public class PhonebookActivity extends Activity
{
    private EditText edittext_search1;
    private ImageView btnBack;
    private ListView listview;
    private TextView headerText;
    private Button btnIks1;

    /**
     * JSON rows filled by ImportContactsTask, one per distinct display name, holding the name, the
     * contact _ID under "position" and a lowercased "sort_by_name". getAphabeticalList later adds
     * "first_letters", "slovo" and "avatar_type" to these same objects.
     */
    private List<JSONObject> contacts = new ArrayList<>();
    /**
     * Shared by both loading tasks for their full contact query, and each task closes it after its
     * loop. The click handlers open their own local cursors instead.
     */
    private Cursor cursor;

    private DatabaseHandler db = null;
    private MyAdapter adapter;
    private TestAdapter testAdapter;

    private Boolean flag               = false;
    private int first_first_letter     = 1;
    private String life_letter         = "";
    /**
     * Counts the first-letter groups. getAphabeticalList resets it to 0 and adds one for each
     * header row it inserts.
     */
    private Integer number_of_letters  = 0;
    private Integer start              = 0;
    private Integer stop               = 0;
    /**
     * Position of the current row within its letter group while getAphabeticalList runs. It is
     * reset to 0 at each new letter and feeds into the avatar type.
     */
    private Integer x                  = 0;
    private Integer xmod               = 0;
    /**
     * Last scroll state reported to the scroll listener that ImportContactsTask installs.
     */
    int scroll_state                   = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Value of the "pp" intent extra. It decides where back navigation goes and what tapping a
     * contact does.
     */
    private String previous_page       = "";
    private ProgressBar progressBar;

    /**
     * Distinct display names collected by GetPhoneContacts, sorted case-insensitively. TestAdapter
     * and its Filter both read from this list.
     */
    private List<String> contactsList = new ArrayList<>();

    /**
     * Request code that ties the READ_CONTACTS prompt to its answer in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS          = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonebook_activity);

        // This must run before any loading task starts, because it also binds progressBar, and the
        // tasks' onPreExecute shows progressBar synchronously inside execute().
        setActionBarColor();

        // if the android version is android M or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // if the permission is not granted
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                // request permission to read contacts
                requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, PERMISSIONS_REQUEST_READ_CONTACTS );

            }

            // if the permission is granted
            else {

                // execute() runs doInBackground off the main thread. onPostExecute is posted back
                // to the main thread, so it runs after onCreate has bound listview and the other
                // views below.
                new GetPhoneContacts(this).execute();
            }
        }

        // if the android os is old
        else {

            // Below API level 23 the permission is granted at install time, so the load starts
            // straight away.
            new GetPhoneContacts(this).execute();
        }

        // get all needed android components
        Typeface roboto_regular = Typeface.createFromAsset(getAssets(),"Roboto-Regular.ttf");
        edittext_search1        = (EditText) findViewById(R.id.phonebook_search_text1);
        edittext_search1.setTypeface(roboto_regular);

        edittext_search1.setCursorVisible(false);
        btnBack                 = (ImageView) findViewById(R.id.phonebook_back);
        listview                = (ListView) findViewById(R.id.phonebook_listview);
        // Fast scroll takes its labels and jump positions from the adapter's SectionIndexer
        // methods.
        listview.setFastScrollEnabled(true);
        listview.setFastScrollAlwaysVisible(true);
        listview.setScrollingCacheEnabled(false);

        headerText = (TextView)findViewById(R.id.phonebook_header_text);

        btnIks1 = (Button) findViewById(R.id.phonebook_iks1);

        edittext_search1.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
            {
                // when user type text
                try
                {
                    // if the text length is greater than 0
                    if(cs.length() > 0)
                    {
                        // make iks button visible
                        btnIks1.setVisibility(View.VISIBLE);

                        // make the font color white
                        edittext_search1.setTextColor(Color.parseColor("#ffffff"));
                    }
                    else {

                        // make the font color semi-transparent
                        edittext_search1.setTextColor(Color.parseColor("#60ffffff"));

                        // hide iks button
                        btnIks1.setVisibility(View.GONE);
                    }

                    // The adapter is created here when text arrives before GetPhoneContacts has
                    // installed one, so the filter call always has a target. onPostExecute later
                    // replaces it.
                    if(testAdapter == null) {

                        testAdapter = new TestAdapter();
                    }

                    // Filtering is asynchronous: performFiltering runs on a worker thread and
                    // publishResults then redraws the list. Empty text matches every name, since
                    // any string contains the empty string.
                    testAdapter.getFilter().filter(cs);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // get extras
        previous_page = getIntent().getExtras().getString("pp");

        // when user clicks back button
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // previous_page comes from the "pp" extra, and switching on a null String throws
                // NullPointerException.
                switch (previous_page) {

                    // if previous page is ChooseFriend
                    case "ChooseFriend":
                        Intent intent = new Intent(getApplicationContext(), ChooseFriendActivity.class);
                        intent = new Intent(getApplicationContext(), ChooseFriendActivity.class);
                        // With CLEAR_TOP, if ChooseFriendActivity is already in the task, the
                        // activities above it are closed rather than a second copy being stacked
                        // on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        finish();

                        break;

                    // if previous page is FriendTalk
                    case "FriendTalk":
                        intent = new Intent(getApplicationContext(), ChooseFriendActivity.class);
                        intent = new Intent(getApplicationContext(), FriendTalkActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        finish();

                        break;

                    // if previous page is another page
                    default:
                        intent = new Intent(getApplicationContext(), ChooseFriendActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        finish();
                        break;
                }
            }
        });


        // when the clear button is clicked
        btnIks1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // clear input text
                edittext_search1.setText("");

                // make the font color semi-transparent
                edittext_search1.setTextColor(Color.parseColor("#60ffffff"));

                // hide iks button
                btnIks1.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            // if the request code is permission read contacts
            case PERMISSIONS_REQUEST_READ_CONTACTS: {

                // if the permission is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Loading starts only once the permission is granted. A denied or cancelled
                    // prompt, which gives an empty grantResults, returns to ChooseFriendActivity
                    // instead.
                    new GetPhoneContacts(this).execute();
                }

                // if permission is not granted
                else {

                    // open ChooseFriend page
                    Intent intent = new Intent(getApplicationContext(), ChooseFriendActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    finish();
                }

                break;
            }

        }
    }

    /**
     * Colors the status bar where the platform allows it, and also binds progressBar for the
     * loading tasks.
     */
    private void setActionBarColor()
    {
        // color the status bar on Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();
            // The translucent flag has to be cleared and the system-bar background flag set for
            // setStatusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.color_status_bar));
        }

        progressBar = (ProgressBar) findViewById(R.id.phonebook_progressbar);
    }

    /**
     * Sorts contact JSON rows in place by comparing their "sort_by_name" strings with
     * String.compareTo. A row lacking that key compares as equal to the other row.
     * ImportContactsTask stores the lowercased name there, so case is ignored: "bob" sorts before
     * "Carl", whose key is "carl".
     */
    void sort(List<JSONObject> lst)
    {
        final Locale locale = getResources().getConfiguration().locale;

        Collections.sort(lst, new Comparator<JSONObject>() {
            public int compare(JSONObject o1, JSONObject o2) {
                String S1 = "";
                String S2 = "";

                try {
                    S1 = o1.getString("sort_by_name");
                    S1.toUpperCase(locale);

                    S2 = o2.getString("sort_by_name");
                    S2.toUpperCase(locale);
                }
                catch(JSONException e){
                    e.printStackTrace();
                    return 0;
                }

                return S1.compareTo(S2);
            }
        });
    }

    /**
     * Builds a new list with a one-letter header inserted before each run of names sharing a first
     * letter, leaving the argument untouched. For input [alice, bea, Bob] the first letters
     * uppercase to A, B, B, giving [A, alice, B, bea, Bob]. The case-insensitive sort keeps each
     * header ahead of its group, because a single letter is a prefix of its names. The input
     * should already be grouped by first letter, or a letter that comes back later gets a second
     * header.
     */
    List<String> getContactFilteredList(List<String> list) {

        List<String> contactsFilteredList = new ArrayList<>();

        try
        {
            if(list != null && list.size() > 0) {

                // '%' only seeds the comparison, so that the first name always opens a group.
                char prev_slovo = '%';
                for (int i = 0; i < list.size(); ++i) {

                    char c = list.get(i).charAt(0);
                    char uppercased_c = Character.toUpperCase(c);

                    if (prev_slovo != uppercased_c) {

                        contactsFilteredList.add(String.valueOf(uppercased_c));

                        prev_slovo = uppercased_c;
                    }

                    contactsFilteredList.add(list.get(i));
                }

                Collections.sort(contactsFilteredList, String.CASE_INSENSITIVE_ORDER);
            }
        }
        catch (Exception ex) {

            ex.printStackTrace();
        }

        return contactsFilteredList;
    }

    /**
     * Same header insertion as the overload above, but it reads contactsList. A null or empty
     * contactsList gives an empty list.
     */
    List<String> getContactFilteredList() {

        List<String> contactsFilteredList = new ArrayList<>();

        try
        {
            if(contactsList != null && contactsList.size() > 0) {

                char prev_slovo = '%';
                for (int i = 0; i < contactsList.size(); ++i) {

                    char c = contactsList.get(i).charAt(0);
                    char uppercased_c = Character.toUpperCase(c);

                    if (prev_slovo != uppercased_c) {

                        contactsFilteredList.add(String.valueOf(uppercased_c));

                        prev_slovo = uppercased_c;
                    }

                    contactsFilteredList.add(contactsList.get(i));
                }

                Collections.sort(contactsFilteredList, String.CASE_INSENSITIVE_ORDER);
            }
        }
        catch (Exception ex) {

            ex.printStackTrace();
        }

        return contactsFilteredList;
    }

    /**
     * Builds the rows MyAdapter shows from sorted contact objects: a header object before each new
     * uppercase first letter, then the contact objects themselves. A header has position set to
     * JSON null, checked set to false and name set to the letter. Each contact object is changed
     * in place, gaining "first_letters", "slovo" (its group letter) and "avatar_type". The method
     * also rewrites the shared fields number_of_letters and x.
     */
    List<JSONObject> getAphabeticalList(List<JSONObject> lst)
    {
        List<JSONObject> lst1 = new ArrayList<>();

        char prev_slovo       = '%';
        number_of_letters     = 0;
        for(int i = 0; i < lst.size(); ++i)
        {
            try
            {
                JSONObject json = lst.get(i);

                String s     = json.getString("name");
                char c       = s.charAt(0);
                char slovo   = Character.toUpperCase(c);
                if((prev_slovo != slovo))
                {
                    x = 0;
                    number_of_letters++;
                    JSONObject json1 = new JSONObject();
                    json1.put("position", JSONObject.NULL);
                    json1.put("checked", false);
                    json1.put("name", "" + slovo);
                    lst1.add(json1);

                    prev_slovo = slovo;
                }

                if(s != null && s.trim().length() > 0) {

                    // Runs of spaces collapse to one before splitting. "Ann  Lee" becomes [Ann,
                    // Lee] and gets "AL", three words still use only the first two, and "Ann"
                    // alone gives "A".
                    String[] words = s.trim().replaceAll(" +", " ").split(" ");

                    if (words.length >= 2) {

                        String first_letters = words[0].substring(0, 1).toUpperCase() + words[1].substring(0, 1).toUpperCase();
                        json.put("first_letters", first_letters);
                    }

                    if (words.length == 1) {

                        String first_letters = words[0].substring(0, 1).toUpperCase();
                        json.put("first_letters", first_letters);
                    }

                    if (words.length == 0) {

                        String first_letters = "##";
                        json.put("first_letters", first_letters);
                    }
                }
                else {

                    // A blank name falls back to "##".
                    String first_letters = "##";
                    json.put("first_letters", first_letters);
                }

                json.put("slovo", "" + slovo);

                // random offset between 5 and 10
                Random rnd         = new Random();
                Integer limit      = 5;
                // nextInt(6) returns 0 to 5, so shuffler is 5 to 10, and a fresh value is drawn
                // for every contact.
                Integer shuffler   = rnd.nextInt(6) + limit;
                // For example, shuffler 7 and x 2 give (7 + 2) % 12 = 9, which the switch maps to
                // avatar type 2. The cases map each value v from 0 to 11 to (v % 4) + 1, so the
                // type varies from row to row and between runs.
                Integer case_value = (shuffler + x) % 12;

                switch(case_value) {

                    case 0: json.put("avatar_type", 1);
                        break;

                    case 1: json.put("avatar_type", 2);
                        break;

                    case 2: json.put("avatar_type", 3);
                        break;

                    case 3: json.put("avatar_type", 4);
                        break;

                    case 4: json.put("avatar_type", 1);
                        break;

                    case 5: json.put("avatar_type", 2);
                        break;

                    case 6: json.put("avatar_type", 3);
                        break;

                    case 7: json.put("avatar_type", 4);
                        break;

                    case 8: json.put("avatar_type", 1);
                        break;

                    case 9: json.put("avatar_type", 2);
                        break;

                    case 10: json.put("avatar_type", 3);
                        break;

                    case 11: json.put("avatar_type", 4);
                        break;

                    default :json.put("avatar_type", 1);
                        break;
                }

                x++;
                lst1.add(json);
            }
            catch(JSONException e) {

                e.printStackTrace();
            }
        }


        return lst1;
    }

    // when user clicks back button
    @Override
    public void onBackPressed()
    {
        // Same routing as the back button in onCreate. FriendTalk returns to FriendTalkActivity,
        // anything else goes to ChooseFriendActivity, and this activity finishes either way.
        switch (previous_page) {

            // if previous page is ChooseFriend
            case "ChooseFriend":
                Intent intent = new Intent(getApplicationContext(), ChooseFriendActivity.class);
                intent = new Intent(getApplicationContext(), ChooseFriendActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                finish();

                break;

            // if previous page is FriendTalk
            case "FriendTalk":
                intent = new Intent(getApplicationContext(), ChooseFriendActivity.class);
                intent = new Intent(getApplicationContext(), FriendTalkActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                finish();

                break;

            // if previous page is another page
            default:
                intent = new Intent(getApplicationContext(), ChooseFriendActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                finish();
                break;
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById. Both
     * adapters inflate list_item_phonebook and fill all five fields.
     */
    static class ViewHolder {

        TextView  letter;
        TextView avatar_text;
        ImageView image;
        TextView  name;
        View divider_line;
    }

    /**
     * Adapter over the JSON rows built by getAphabeticalList, with a name search and a letter
     * index for fast scroll.
     */
    private class MyAdapter extends BaseAdapter implements Filterable, SectionIndexer {

        List<JSONObject>     filter_list = new ArrayList<>();
        private Context context;
        HashMap<String, Integer> mapIndex;
        String[] sections;

        /**
         * Builds rows from the current contacts, so contacts must already be loaded and sorted.
         * mapIndex keeps, in insertion order, the first position of each uppercased first letter.
         * Because getAphabeticalList puts a header before each group, that position is the
         * header's: rows [A, Ann, B, Bo] give {A=0, B=2} and sections [A, B].
         */
        public MyAdapter(Context c) throws JSONException {

            // save context to the local
            context = c;

            // get alphabetical ordered contacts
            filter_list = getAphabeticalList(contacts);

            // create a new hash map
            mapIndex = new LinkedHashMap<>();

            // for each contcat from the contacts list
            for (int i = 0; i < filter_list.size(); i++) {

                // get contact name
                String name = filter_list.get(i).getString("name");

                // get first letter and convert it to upper case
                String ch = name.substring(0, 1).toUpperCase(Locale.getDefault());

                // filter the letter if it is not existed in the map
                if (!mapIndex.containsKey(ch)) {

                    mapIndex.put(ch, i);
                }
            }

            // get keys from map index
            Set<String> sectionLetters = mapIndex.keySet();

            // Create a list from the set to sort
            ArrayList<String> sectionList = new ArrayList<>(sectionLetters);

            Collections.sort(sectionList);

            sections = new String[sectionList.size()];

            sectionList.toArray(sections);
        }

        public int getPositionForSection(int section) {

            // Section index i maps to the first row of the i-th sorted letter. An index outside
            // sections throws.
            return mapIndex.get(sections[section]);
        }

        @Override
        public Object[] getSections() {

            return sections;
        }

        @Override
        public int getSectionForPosition(int section) {

            return 0;
        }

        @Override
        public int getCount() {

            return filter_list.size();
        }

        @Override
        public Object getItem(int position) {

            Object o = null;

            try
            {
                JSONObject json_obj = filter_list.get(position);
                // Header rows return their letter and contact rows their full name. The click
                // handler looks up contact ids with this string.
                o = json_obj.getString("name");
            }
            catch (JSONException e) {

                e.printStackTrace();
            }

            return o;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        /**
         * Returns the name of row 0, which for a non-empty list is a header's letter. An empty
         * list gives a single space.
         */
        public String getFirstLetter() throws JSONException {

            String s = " ";

            if(filter_list.size() > 0) {

                JSONObject jo = filter_list.get(0);

                s = jo.getString("name");
            }

            return s;
        }

        /**
         * Returns the "slovo" group letter of row n. Header rows carry no "slovo", so they give a
         * single space, as an empty list does.
         */
        public String getFirstLetter(int n) throws JSONException {

            String s = " ";

            if(filter_list.size() > 0) {

                JSONObject json_obj = filter_list.get(n);

                if(json_obj.has("slovo") && !json_obj.isNull("slovo"))
                {
                    s = json_obj.getString("slovo");
                }
            }

            return s;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            try
            {
                Typeface roboto_medium  = Typeface.createFromAsset(context.getAssets(),"Roboto-Medium.ttf");
                Typeface roboto_regular = Typeface.createFromAsset(context.getAssets(),"Roboto-Regular.ttf");
                Typeface roboto_bold    = Typeface.createFromAsset(context.getAssets(),"Roboto-Bold.ttf");

                listview.setDivider(null);

                if(filter_list.size() > 0)
                {
                    JSONObject json_obj = filter_list.get(position);
                    String name = json_obj.getString("name");

                    ViewHolder holder;
                    if (view == null) {

                        view = getLayoutInflater().inflate(R.layout.list_item_phonebook, null);
                        holder = new ViewHolder();
                        holder.letter = (TextView) view.findViewById(R.id.phonebook_list_item_letter);
                        holder.letter.setTypeface(roboto_bold);
                        holder.avatar_text = (TextView) view.findViewById(R.id.phonebook_list_avatar_text);
                        holder.avatar_text.setTypeface(roboto_regular);
                        holder.image = (ImageView) view.findViewById(R.id.phonebook_list_item_image);
                        holder.name = (TextView) view.findViewById(R.id.phonebook_list_item_name);
                        holder.name.setTypeface(roboto_regular);
                        holder.divider_line = view.findViewById(R.id.phonebook_breaking_line);
                        view.setTag(holder);
                    } else {

                        holder = (ViewHolder) view.getTag();
                    }

                    Editable edit_text = edittext_search1.getText();
                    String str_name = edit_text.toString();

                    // Header rows have a JSON null position. All their child views are hidden, so
                    // the current letter shows only through headerText.
                    if(json_obj.isNull("position"))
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
                        String slovo = json_obj.getString("slovo");
                        holder.letter.setText(slovo);

                        holder.image.setVisibility(View.VISIBLE);
                        holder.avatar_text.setVisibility(View.VISIBLE);
                        holder.avatar_text.setText(json_obj.getString("first_letters"));
                        holder.divider_line.setVisibility(View.VISIBLE);

                        int avatar_type = json_obj.getInt("avatar_type");

                        switch (avatar_type) {

                            case 1: holder.image.setImageResource(R.drawable.avatar_color1);
                                break;

                            case 2: holder.image.setImageResource(R.drawable.avatar_color2);
                                break;

                            case 3: holder.image.setImageResource(R.drawable.avatar_color3);
                                break;

                            case 4: holder.image.setImageResource(R.drawable.avatar_color4);
                                break;

                            default : holder.image.setImageResource(R.drawable.avatar_color1);
                                break;
                        }

                        holder.name.setVisibility(View.VISIBLE);

                        // Highlights the first case-insensitive match of the search text. With
                        // name "Anna" and search "nn", start is 1 and stop is 3, so "nn" is drawn
                        // bold orange. An empty search gives start 0 and stop 0, an empty span
                        // with no visible effect. No match gives -1 and the plain name.
                        Integer start = name.toLowerCase().indexOf(str_name.toLowerCase());
                        Integer stop  = start + str_name.length();

                        if(start != -1)
                        {
                            Spannable WordtoSpan = new SpannableString(name);
                            // A single empty state set makes the orange color apply in every view
                            // state.
                            ColorStateList odd = new ColorStateList(new int[][]{new int[]{}}, new int[]{ Color.rgb(0xff, 0xa5, 0x00)});
                            WordtoSpan.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, odd, null), start, stop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.name.setText(WordtoSpan);
                        }
                        else
                            holder.name.setText(name);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return view;
        }

        @Override
        public Filter getFilter() {

            return new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // clear filter list
                    filter_list.clear();

                    // The matching contacts pass through getAphabeticalList again, so headers and
                    // row fields are rebuilt for that subset.
                    filter_list = getAphabeticalList((ArrayList<JSONObject>)results.values);

                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();
                    List<JSONObject> FilteredArrayNames = new ArrayList<>();

                    // keep contacts whose name contains the search text
                    constraint = constraint.toString().toLowerCase();
                    // Reads contacts rather than filter_list, so each search starts from the full
                    // set instead of narrowing the previous result.
                    for (int i = 0; i < contacts.size(); i++) {

                        JSONObject json_obj = contacts.get(i);

                        try {

                            String s = json_obj.getString("name");

                            String dataNames = s.toLowerCase();

                            if (dataNames.contains(constraint.toString())) {

                                FilteredArrayNames.add(json_obj);
                            }
                        }
                        catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }

                    results.count = FilteredArrayNames.size();
                    results.values = FilteredArrayNames;

                    return results;
                }
            };
        }
    }

    /**
     * Adapter over plain name strings taken from contactsList. It keeps lists of avatar initials
     * and colors indexed by row alongside the names, a letter index for fast scroll, and a Filter
     * that rebuilds all of them.
     */
    private class TestAdapter extends BaseAdapter implements SectionIndexer, Filterable {

        /**
         * Names with one-letter header strings inserted, as returned by getContactFilteredList.
         * Every other list here is indexed by the same row position.
         */
        List<String> contactsFilteredList        = new ArrayList<>();
        List<String> contactsFirstLetter         = new ArrayList<>();
        List<String> contactAvatarColors         = new ArrayList<>();
        List<String> sections                    = new ArrayList<>();
        /**
         * Maps each uppercased first letter to its first row position, in insertion order. getView
         * treats these positions as header rows.
         */
        HashMap<String, Integer> mapIndex        = new LinkedHashMap<>();

        UtilityFunctions uf;

        public TestAdapter() {

            // contactsList must be loaded before construction. With an empty contactsList every
            // list here stays empty and getCount returns 0.
            contactsFilteredList = getContactFilteredList();

            uf = new UtilityFunctions();

            // One entry is requested per row, headers included, so contactsFirstLetter and
            // contactAvatarColors line up with contactsFilteredList by position.
            String[] separatedFirstLetters = uf.getFirstLetters(contactsFilteredList.toArray(new String[0]));

            contactsFirstLetter = new ArrayList<>(Arrays.asList(separatedFirstLetters));

            String[] avatarColors = uf.getAvatarColors(contactsFilteredList.size());

            contactAvatarColors = new ArrayList<>(Arrays.asList(avatarColors));

            for(int i=0; i < contactsFilteredList.size(); i++) {

                // A letter's header comes before its names, so the first index stored for each
                // letter is the header's. For example, [A, alice, B, bea, Bob] gives {A=0, B=2}.
                String ch = contactsFilteredList.get(i).substring(0,1).toUpperCase(Locale.getDefault());

                if (!mapIndex.containsKey(ch)) {

                    mapIndex.put(ch, i);
                }
            }

            Set<String> letters = mapIndex.keySet();

            sections = new ArrayList<>(letters);

            // The sorted letters become the fast-scroll labels, and mapIndex turns each label back
            // into its row.
            Collections.sort(sections);
        }

        /**
         * Returns the lowercased first character of row n, or "" when there are no rows. Callers
         * uppercase it for headerText.
         */
        public String getFirstLetter(int n) {

            String s = "";

            if(contactsFilteredList.size() == 0) {

                return s;
            }

            return String.valueOf(contactsFilteredList.get(n).toLowerCase().charAt(0));
        }

        @Override
        public int getCount() {

            if(contactsFilteredList == null) {

                return 0;
            }

            return contactsFilteredList.size();
        }

        @Override
        public Object getItem(int position) {

            return contactsFilteredList.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ViewHolder holder;

            if (view == null) {

                view = getLayoutInflater().inflate(R.layout.list_item_phonebook, null);
                holder = new ViewHolder();
                holder.letter = (TextView) view.findViewById(R.id.phonebook_list_item_letter);
                holder.avatar_text = (TextView) view.findViewById(R.id.phonebook_list_avatar_text);
                holder.image = (ImageView) view.findViewById(R.id.phonebook_list_item_image);
                holder.name = (TextView) view.findViewById(R.id.phonebook_list_item_name);
                holder.divider_line = view.findViewById(R.id.phonebook_breaking_line);
                view.setTag(holder);
            } else {

                holder = (ViewHolder) view.getTag();
            }

            Editable edit_text = edittext_search1.getText();
            String str_name = edit_text.toString();

            String name = contactsFilteredList.get(position);

            // Positions stored in mapIndex are header rows, and such rows hide every child view.
            if(mapIndex.containsValue(position))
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
                // The letter label is the row's own first character, uppercased.
                String slovo = String.valueOf(contactsFilteredList.get(position).toUpperCase().charAt(0));
                holder.letter.setText(slovo);

                holder.image.setVisibility(View.VISIBLE);

                // Maps this row's color string to one of four avatar drawables. Any other string
                // falls back to avatar_color1.
                switch (contactAvatarColors.get(position)) {

                    case "#01bbd4":
                        holder.image.setImageResource(R.drawable.avatar_color1);
                        break;

                    case "#9d27b1":
                        holder.image.setImageResource(R.drawable.avatar_color2);
                        break;

                    case "#eb1e63":
                        holder.image.setImageResource(R.drawable.avatar_color3);
                        break;

                    case "#f7921e":
                        holder.image.setImageResource(R.drawable.avatar_color4);
                        break;

                    default : holder.image.setImageResource(R.drawable.avatar_color1);
                        break;
                }

                holder.avatar_text.setVisibility(View.VISIBLE);
                holder.avatar_text.setText(contactsFirstLetter.get(position));
                holder.divider_line.setVisibility(View.VISIBLE);

                holder.name.setVisibility(View.VISIBLE);

                holder.name.setText(contactsFilteredList.get(position));

                // Same highlight rule as in MyAdapter.getView: the first case-insensitive match is
                // drawn bold orange, and -1 leaves the plain name.
                Integer start = name.toLowerCase().indexOf(str_name.toLowerCase());
                Integer stop  = start + str_name.length();

                if(start != -1)
                {
                    Spannable WordtoSpan = new SpannableString(name);
                    ColorStateList odd = new ColorStateList(new int[][]{new int[]{}}, new int[]{ Color.rgb(0xff, 0xa5, 0x00)});
                    WordtoSpan.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, odd, null), start, stop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.name.setText(WordtoSpan);
                }
                else
                    holder.name.setText(name);
            }

            return view;
        }

        @Override
        public Object[] getSections() {

            return sections.toArray();
        }

        @Override
        public int getPositionForSection(int i) {

            // Turns a fast-scroll section index into the header row of that letter.
            return mapIndex.get(sections.get(i));
        }

        @Override
        public int getSectionForPosition(int i) {

            return 0;
        }

        @Override
        public Filter getFilter() {

            return new Filter() {

                // Built by performFiltering on the worker thread and swapped into the adapter by
                // publishResults on the UI thread, which is the thread that reads them.
                List<String> filteredFirstLetters, filteredAvatarColors, filteredSections;
                HashMap<String, Integer> filteredMapIndex;

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // All five references are replaced together on the UI thread, so getView never
                    // mixes names from one filter pass with letters or colors from another.
                    contactsFilteredList = (List<String>)results.values;
                    contactsFirstLetter = filteredFirstLetters;
                    contactAvatarColors = filteredAvatarColors;
                    sections = filteredSections;
                    mapIndex = filteredMapIndex;

                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    // This runs on the Filter's worker thread. It builds new lists and leaves the
                    // adapter's ones alone; publishResults swaps them in and redraws on the UI
                    // thread.

                    constraint = constraint.toString().toLowerCase();

                    FilterResults results = new FilterResults();
                    List<String> FilteredArrayNames = new ArrayList<>();

                    // This local mapIndex, and the local contactAvatarColors and sections below,
                    // shadow the adapter fields of the same name. The fields are only replaced in
                    // publishResults.
                    HashMap<String, Integer> mapIndex = new LinkedHashMap<>();

                    // keep contacts whose name contains the search text
                    for (int i = 0; i < contactsList.size(); i++) {

                        // Matches against contactsList every time, so each new text filters the
                        // full name set. For example, "an" keeps both "Anna" and "Dan".
                        String dataNames = contactsList.get(i);

                        if (dataNames.toLowerCase().contains(constraint.toString())) {

                            FilteredArrayNames.add(dataNames);
                        }
                    }

                    // Headers are added after matching, so only letters with at least one match
                    // get a header. The matches keep contactsList's case-insensitive order, so
                    // they stay grouped by letter.
                    FilteredArrayNames = getContactFilteredList(FilteredArrayNames);

                    if(uf == null) {

                        uf = new UtilityFunctions();
                    }

                    String[] separatedFirstLetters = uf.getFirstLetters(FilteredArrayNames.toArray(new String[0]));

                    List<String> separatedFirstLettersList = new ArrayList<>(Arrays.asList(separatedFirstLetters));

                    String[] avatarColors = uf.getAvatarColors(FilteredArrayNames.size());

                    List<String> contactAvatarColors = new ArrayList<>(Arrays.asList(avatarColors));

                    for(int i=0; i < FilteredArrayNames.size(); i++) {

                        String ch = FilteredArrayNames.get(i).substring(0,1).toUpperCase(Locale.getDefault());

                        if (!mapIndex.containsKey(ch)) {

                            mapIndex.put(ch, i);
                        }
                    }

                    Set<String> letters = mapIndex.keySet();

                    List<String> sections = new ArrayList<>(letters);

                    Collections.sort(sections);

                    filteredAvatarColors         = contactAvatarColors;
                    filteredFirstLetters         = separatedFirstLettersList;
                    filteredSections             = sections;
                    filteredMapIndex             = mapIndex;

                    results.count = FilteredArrayNames.size();
                    results.values = FilteredArrayNames;

                    return results;
                }
            };
        }
    }

    /**
     * Loads contacts as JSON rows into contacts and shows them through MyAdapter, with the same
     * kind of scroll and click listeners that GetPhoneContacts installs.
     */
    private class ImportContactsTask extends AsyncTask<Void, Void, String>
    {
        private Context context;

        public ImportContactsTask(Context c)
        {
            // save context to the local
            this.context = c;
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the calling thread before doInBackground, so progressBar must already be
            // bound.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... param) {

            List<String> namelist = new ArrayList<>();

            // A null projection and a null selection ask for every column of every contact row.
            cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

            if (cursor != null)
            {
                // moveToFirst here plus one moveToNext per pass visits each of the getCount() rows
                // once.
                cursor.moveToFirst();
                for(int i = 0; i < cursor.getCount(); ++i)
                {
                    String name = null;
                    String position = null;
                    boolean duplicate_find = false;

                    try
                    {
                        position = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        // Skips null names and the literal text "null". namelist remembers the
                        // names already seen, so a repeat marks this row as a duplicate.
                        if(name != null && !name.equals("null")) {

                            if (namelist.contains(name)) {

                                duplicate_find = true;
                            }
                            else {

                                namelist.add(name);
                                duplicate_find = false;
                            }
                        }
                    }
                    catch (Exception ex) {

                        ex.printStackTrace();
                        // A read failure turns the row into "Noname", which the check below drops.
                        name = "Noname";
                    }

                    if(name == null)
                    {
                        name = "Noname";
                    }

                    // Only first occurrences with a real name become rows, and a contact actually
                    // named "noname", in any letter case, is dropped too.
                    if(duplicate_find == false && !name.toLowerCase().equals("noname"))
                    {
                        JSONObject json = new JSONObject();
                        try {

                            json.put("name", name);
                            json.put("position", position);
                            json.put("sort_by_name", name.toLowerCase());
                        }
                        catch (JSONException e) {

                            e.printStackTrace();
                        }

                        // Rows are added here on the background thread and sorted by lowercased
                        // name after the loop, which gives getAphabeticalList the grouped order it
                        // needs. onPostExecute reads them on the main thread.
                        contacts.add(json);
                    }

                    cursor.moveToNext();
                }

                // sort all names alphabetically
                sort(contacts);

                cursor.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String params)
        {
            // populate phone book list with adapters
            try {

                // MyAdapter reads contacts, which doInBackground has filled and sorted by this
                // point.
                adapter = new MyAdapter(context);
            }
            catch (JSONException e) {

                e.printStackTrace();
            }

            listview.setAdapter(adapter);

            progressBar.setVisibility(View.GONE);

            // Tapping a row traces its name back to contacts, gathers their phones and emails, and
            // offers them in a share chooser.
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int i, long l) {

                    // For a header row this is the letter itself, so only contacts named exactly
                    // that letter match below.
                    String name         = (String)adapter.getItem(i);
                    List<String> phones = new ArrayList<>();
                    List<String> emails = new ArrayList<>();
                    List<String> contactIDs = new ArrayList<>();

                    try
                    {
                        // A second full scan collects the _ID of every contact whose display name
                        // equals the tapped name, because names were deduplicated and one name can
                        // stand for several contacts.
                        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

                        if (cursor != null) {

                            cursor.moveToFirst();
                            for (int n = 0; n < cursor.getCount(); ++n) {
                                try {

                                    // get contact id
                                    String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                                    String strName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                                    if (name.equals(strName)) {

                                        contactIDs.add(contact_id);
                                    }
                                } catch (Exception ex) {

                                    ex.printStackTrace();
                                }

                                cursor.moveToNext();
                            } // end for
                        }

                        cursor.close();

                        // For each matching id, phones and then emails are queried with a
                        // selection on CONTACT_ID, and each repeated value is kept only once.
                        for(int n = 0; n < contactIDs.size(); ++n) {

                            // get all contacts phones with respect to contact id
                            Cursor cursor1 = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactIDs.get(n), null, null);

                            while (cursor1.moveToNext()) {
                                String phone = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                                if (!phones.contains(phone)) {

                                    phones.add(phone);
                                }
                            }

                            cursor1.close();

                            Cursor cursor2 = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactIDs.get(n), null, null);

                            while (cursor2.moveToNext()) {

                                String email = cursor2.getString(cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                                if (!emails.contains(email)) {

                                    emails.add(email);
                                }
                            }

                            cursor2.close();
                        }

                        String strPhones = "";
                        if (phones.size() > 0) {

                            StringBuilder stringBuilder = new StringBuilder();

                            for(String stringedName : phones)
                            {
                                stringBuilder.append(stringedName + ";");
                            }

                            // Joins the phones with ';' and trims the last separator, so [p1, p2]
                            // becomes "p1;p2".
                            strPhones = stringBuilder.substring(0, stringBuilder.length() - 1);
                        }

                        // A plain-text share intent: phones go in the "address" extra, emails in
                        // EXTRA_EMAIL, and the chooser lets the user pick the app.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Try Wintu Android Application!");
                        intent.putExtra(Intent.EXTRA_TEXT, "Chat with your friends. Please visit: https://play.google.com/store/apps/details?id=com.ellenor.scrapbook");

                        if(phones.size() > 0) {

                            intent.putExtra("address", strPhones);
                        }

                        if(emails.size() > 0) {

                            intent.putExtra(Intent.EXTRA_EMAIL, emails.toArray(new String[0]));
                        }

                        startActivity(Intent.createChooser(intent, "  Tell friends about Wintu via: "));
                    }
                    catch (Exception ex) {

                        ex.printStackTrace();
                    }
                }
            });

            // Records the scroll state, and onScroll updates headerText from the first visible
            // row.
            listview.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                    scroll_state = scrollState;
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2)
                {
                    try
                    {
                        // Position 0 always resets the header from row 0. Other positions write
                        // headerText only when the group letter differs from what is shown.
                        if(i != 0)
                        {
                            String txt = adapter.getFirstLetter(i);

                            // update contact header letter text if it is not same as previous
                            if (!headerText.getText().toString().equals(txt)) {

                                headerText.setText(txt);
                            }
                        }
                        else {

                            headerText.setText(adapter.getFirstLetter());
                        }
                    }
                    catch (Exception ex) {

                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Loads distinct display names into contactsList and shows them through TestAdapter. This is
     * the task that onCreate and onRequestPermissionsResult start.
     */
    private class GetPhoneContacts extends AsyncTask<Void, Void, String>
    {
        private Context context;

        public GetPhoneContacts(Context c)
        {
            this.context = c;
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before doInBackground. Clearing contactsList here means a
            // repeated load does not add to the earlier names.
            progressBar.setVisibility(View.VISIBLE);

            // clear contacts list
            contactsList.clear();
        }

        @Override
        protected String doInBackground(Void... param)
        {
            // get contacts cursor handle
            cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

            // if cursor is not null
            if (cursor != null)
            {
                // Visits each row once: moveToFirst here and a moveToNext at the end of each pass,
                // even when reading the row threw.
                cursor.moveToFirst();

                // for each contact
                for(int i = 0; i < cursor.getCount(); ++i)
                {
                    try
                    {
                        // get contacts id and name
                        String position = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        // if contact name is not null and name does not have a duplicate in the list
                        if(name != null && !name.equals("null")) {

                            // contains() compares case-sensitively, so "ann" and "Ann" both stay.
                            if(!contactsList.contains(name)) {

                                // add contact to the list
                                contactsList.add(name);
                            }
                        }
                    }
                    catch (Exception ex) {

                        ex.printStackTrace();
                    }

                    // move cursor to next position
                    cursor.moveToNext();
                }

                // The case-insensitive order groups names by first letter, which
                // getContactFilteredList needs in order to insert one header per letter.
                Collections.sort(contactsList, String.CASE_INSENSITIVE_ORDER);

                // close cursor
                cursor.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String params)
        {
            // populate phone book list with adapters
            try
            {
                // Built once contactsList is complete, replacing any adapter the text watcher
                // created earlier.
                testAdapter = new TestAdapter();

                listview.setAdapter(testAdapter);
                progressBar.setVisibility(View.GONE);
            }
            catch (Exception ex) {

                ex.printStackTrace();
            }

            // Keeps headerText showing the letter of the first visible row while the list scrolls.
            listview.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView absListView, final int i, int i1, int i2)
                {
                    try
                    {
                        // Shows the uppercased first letter of the first visible row. An empty
                        // list makes getFirstLetter return "", which clears the header.
                        if(i != 0)
                        {
                            String txt = testAdapter.getFirstLetter(i);

                            // update contact header letter text if it is not same as previous
                            if (!headerText.getText().toString().equals(txt)) {

                                headerText.setText(txt.toUpperCase());
                            }
                        }
                        else {

                            headerText.setText(testAdapter.getFirstLetter(i).toUpperCase());
                        }
                    }
                    catch (Exception ex) {

                        ex.printStackTrace();
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView arg0, int arg1) {

                }
            });

            // Tapping a name traces it back to contacts, gathers their phones and emails, then
            // acts according to previous_page.
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int i, long l) {

                    // get contact name
                    String name         = (String)testAdapter.getItem(i);
                    // For a header row, name is the letter itself, so the lookup below finds only
                    // contacts named exactly that letter.
                    List<String> phones = new ArrayList<>();
                    List<String> emails = new ArrayList<>();
                    List<String> contactIDs = new ArrayList<>();

                    try
                    {
                        // get contacts cursor handle
                        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

                        // if cursor is not null
                        if (cursor != null) {

                            // Several contacts can share the tapped display name, since
                            // contactsList keeps each name once, so every matching _ID is
                            // collected.
                            cursor.moveToFirst();

                            // for each contact
                            for (int n = 0; n < cursor.getCount(); ++n) {

                                try {

                                    // get contact id
                                    String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                                    // get contact name
                                    String strName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                                    if (name.equals(strName)) {

                                        contactIDs.add(contact_id);
                                    }
                                }
                                catch (Exception ex) {

                                    ex.printStackTrace();
                                }

                                // move cursor to next position
                                cursor.moveToNext();
                            }
                        }

                        // close cursor
                        cursor.close();

                        // for each contact id in contact ids list
                        for(int n = 0; n < contactIDs.size(); ++n) {

                            // get all contacts phones with respect to contact id
                            Cursor cursor1 = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactIDs.get(n), null, null);

                            // for each phone in the list
                            while (cursor1.moveToNext()) {

                                // get phone
                                String phone = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                                // A phone number already found for an earlier id is not repeated.
                                if (!phones.contains(phone)) {

                                    phones.add(phone);
                                }
                            }

                            // close cursor
                            cursor1.close();

                            // Emails are gathered the same way, per contact id, with duplicates
                            // dropped.
                            Cursor cursor2 = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactIDs.get(n), null, null);

                            // for each email in the list
                            while (cursor2.moveToNext()) {

                                // get email
                                String email = cursor2.getString(cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                                if (!emails.contains(email)) {

                                    emails.add(email);
                                }
                            }

                            // close cursor
                            cursor2.close();
                        }

                        // convert phones list to string
                        String strPhones = "";
                        if (phones.size() > 0) {

                            StringBuilder stringBuilder = new StringBuilder();

                            for(String stringedName : phones)
                            {
                                stringBuilder.append(stringedName + ";");
                            }

                            // For example, [p1, p2] is joined to "p1;p2;" and the last ';' is cut,
                            // giving "p1;p2". An empty list leaves strPhones as "".
                            strPhones = stringBuilder.substring(0, stringBuilder.length() - 1);
                        }

                        // convert email list to string
                        String strEmails = "";
                        if (emails.size() > 0) {

                            StringBuilder stringBuilder = new StringBuilder();

                            for(String stringedName : emails)
                            {
                                stringBuilder.append(stringedName + ";");
                            }

                            // Emails are joined the same way, and an empty list leaves strEmails
                            // as "".
                            strEmails = stringBuilder.substring(0, stringBuilder.length() - 1);
                        }

                        // make a decision by previous page
                        switch (previous_page) {

                            // if the previous page is friend talk
                            case "FriendTalk":

                                // set contacts info to static class contact
                                Contact.name = name;
                                // The result travels through the static Contact fields. The intent
                                // passed to setResult carries no extras.
                                Contact.strPhones = strPhones;
                                Contact.strEmails = strEmails;

                                Intent data = new Intent(getApplicationContext(), FriendTalkActivity.class);

                                // Activity finished ok, return the data
                                setResult(RESULT_OK, data);

                                finish();

                                break;

                            // if the previous page is choose friend
                            case "ChooseFriend":

                                // From ChooseFriend the contact gets a plain-text share intent
                                // instead, with phones in "address" and emails in EXTRA_EMAIL when
                                // any were found.
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_SUBJECT, "Try Wintu Android Application!");
                                intent.putExtra(Intent.EXTRA_TEXT, "Chat with your friends. Please visit: https://play.google.com/store/apps/details?id=com.ellenor.scrapbook");

                                if(phones.size() > 0) {

                                    intent.putExtra("address", strPhones);
                                }

                                if(emails.size() > 0) {

                                    intent.putExtra(Intent.EXTRA_EMAIL, emails.toArray(new String[0]));
                                }

                                startActivity(Intent.createChooser(intent, "  Tell friends about Wintu via: "));

                                break;

                            // if previous page is not defined
                            default:

                                // Any other previous page leaves the tap without effect.
                                break;
                        }
                    }
                    catch (Exception ex) {

                        ex.printStackTrace();
                    }
                }
            });
        }
    }
}
