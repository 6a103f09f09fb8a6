/*
 * Browses recordings as a list. Tapping a folder enters it, and folders that hold .mp4 or .jpg
 * files are listed with VideoAdapter rows and per-file context menus to play, open, share or
 * delete. The current folder is kept in file and whether it holds media in is_end;
 * onSaveInstanceState keeps both across recreation. prepareFilesList rebuilds the list when a
 * folder is entered, refreshList on resume and on the refresh item, and onBackPressed when
 * stepping up; each fills MyFiles in reverse name order and picks the adapter. The root comes from
 * the path preference, or StaticFunctions.getDefaultPath() when none is set, and back steps up
 * only while the parent path starts with it.
 */
package pl.com.solrolia.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import pl.com.solrolia.MyApplication;
import pl.com.solrolia.R;
import pl.com.solrolia.SpecialFunctions;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.adapters.AdvertisingAdapter;
import pl.com.solrolia.adapters.VideoAdapter;

public class PlayActivity extends ListActivity {
	
	/**
	 * Names shown in the list. All list builders share it, and onCreateContextMenu indexes into
	 * it. Each rebuild clears it and sorts it descending, so "b.mp4" comes before "a.mp4".
	 */
	private ArrayList<String> MyFiles;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	public static final String FILE_PATH = "file_path";
	public static final String IS_END = "is_end";
	private File file;
	/**
	 * Made from the date-format preference plus " HH:mm:ss"; the default becomes "yyyy-MM-dd
	 * HH:mm:ss". It is passed to VideoAdapter for the rows.
	 */
	private SimpleDateFormat date_time;
	Tracker tracker = null;
	/**
	 * True when the current folder holds at least one .mp4 or .jpg. It selects VideoAdapter and
	 * the file menus instead of the directory menu.
	 */
	private boolean is_end = false;
	/**
	 * Root folder: the lowest level that refreshList falls back to and that onBackPressed compares
	 * against.
	 */
	private String path = null;
	/**
	 * Scroll state saved when a folder is entered by tapping. The next back step that lands in a
	 * folder without media restores it once, then clears it.
	 */
	Parcelable state = null;
	
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		tracker = ((MyApplication) getApplication()).getTracker();
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String dateFormat = settings.getString("date_format_preference", "yyyy-MM-dd");
		date_time = new SimpleDateFormat(dateFormat + " HH:mm:ss", Locale.US);
		path = settings.getString("path_preference", null);
		if (path == null) {
			path = StaticFunctions.getDefaultPath();
		}
		
		if (getActionBar()!=null){
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		MyFiles = new ArrayList<String>();
		
		// After recreation, the saved folder and is_end replace the root, so the user stays in the
		// same place.
		if (savedInstanceState != null){
			String newPath = savedInstanceState.getString(FILE_PATH);
			is_end = savedInstanceState.getBoolean(IS_END);
			file = new File(newPath);
		}
		else {
			file = new File(path);
		}
		
		// A missing folder ends the activity with a toast rather than showing an empty list.
		if (file.exists()){
			file.mkdirs();
			prepareFilesList(file);
			// Long-pressing a row opens the menus built in onCreateContextMenu.
			registerForContextMenu(getListView());
		}
		else {
			Toast.makeText(getApplicationContext(), R.string.wrong_path, Toast.LENGTH_SHORT).show();
			finish();
		}		
	}
	
	/**
	 * Method for refreshing files and directories list displayed on the screen.
	 */
	protected void refreshList() {
		//IF FILE DOESN'T EXISTS, RELOAD DEFAULT APPLICATION DIRECTORY
		if (!file.exists()){
			// If the current folder has disappeared, the list falls back to the root and treats it
			// as a folder list.
			file = new File(path);
			is_end = false;
		}
		
		File[] list = file.listFiles();
		MyFiles.clear();
		// listFiles gives null when the path is not a readable directory, and the activity then
		// closes.
		if (list == null) {
			finish();
		}
		else {
		
			// Unlike prepareFilesList, this keeps is_end as it was, so a refresh does not
			// reclassify the folder.
			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory() || list[i].getAbsolutePath().endsWith(".mp4") || list[i].getAbsolutePath().endsWith(".jpg")) {
					MyFiles.add(list[i].getName());
				}
			}
			//SORT IN REVERSE ORDER
			Collections.sort(MyFiles, Collections.reverseOrder());
			//DISPLAY FILES AS LISTVIEW
			if (is_end) {
				// Media folders get a "parent / folder" title, for example "videos / day1"; folder
				// lists get "folder / ".
				setActionBarTitle(file.getParentFile().getName() + " / " + file.getName());
				setListAdapter(new VideoAdapter(this, R.layout.row_video, MyFiles, date_time, file));
			}
			else {
				setActionBarTitle(file.getName() + " / ");
				// Free builds list folders through AdvertisingAdapter; other builds show one plain
				// text row per name.
				if (StaticFunctions.isFree()){
					setListAdapter(new AdvertisingAdapter(this, MyFiles));
				}
				else {
					setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, MyFiles));
				}
			}
		}
	}
	
	
	/*
	 * On clicking listview item, if item clicked is file, then run it, if is directory,
	 * open it 
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		
		// The adapter item at this position is a name, and it is resolved inside the current
		// folder.
		File temp_file = new File(file, (String) getListAdapter().getItem(position));
		if (temp_file.isFile()) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// Names are matched with contains, so a name with "mp4" anywhere in it goes to
			// VideoActivity with its path in the "url" extra.
			if (temp_file.getName().contains("mp4")) {
				Intent myIntent = new Intent(this, VideoActivity.class);
				Bundle b = new Bundle();
				b.putString("url", temp_file.getAbsolutePath());
				myIntent.putExtras(b);
				startActivity(myIntent);
			}
			if (temp_file.getName().contains("xml")) {
				intent.setDataAndType(Uri.fromFile(temp_file), "text/*");
				startActivity(intent);
			}
			if (temp_file.getName().contains("jpg")) {
				intent.setDataAndType(Uri.fromFile(temp_file), "image/*");
				startActivity(intent);
			}
		}
		else {
			// The list's scroll position is kept so that backing out of this folder can restore
			// it.
			state = l.onSaveInstanceState();
			file = temp_file;
			prepareFilesList(file);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		File temp_file = new File(file, MyFiles.get((int) info.id));
		// In media folders the menu depends on the file type, and a .mp4 gets the richer menu only
		// when a matching .xml sits beside it. Folder lists always get play_directory.
		if (is_end) {
			if (temp_file.getName().contains("mp4")) {
				// Only the extension changes. For example, "/a/mp4s/x.mp4" becomes "/a/mp4s/x.xml".
				String txtFile = temp_file.getAbsolutePath().replaceAll("mp4$", "xml");
				File xmlFile = new File(txtFile);
				if (xmlFile.exists()) {
					inflater.inflate(R.menu.play_video_with_data, menu);
				}
				else {
					inflater.inflate(R.menu.play_video_file, menu);
				}
			}
			else if (temp_file.getName().contains("jpg")) {
				inflater.inflate(R.menu.play_image_file, menu);
			}
		}
		else {
			inflater.inflate(R.menu.play_directory, menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Here the name is taken from the adapter by info.position, not from MyFiles by info.id.
		File temp_file = new File(file, (String) getListAdapter().getItem(info.position));
		
		
		switch (item.getItemId()) {
		case R.id.open:
			// Enters the chosen folder like a tap does, but without saving the scroll state.
			file = temp_file;
			prepareFilesList(file);
			break;
			
		case R.id.delete:
			final File doDelete = temp_file;
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				        	// Deleting a video also deletes the .xml file with the same base name,
				        	// so "x.mp4" takes "x.xml" with it.
				        	if (doDelete.getAbsolutePath().endsWith("mp4")) {
				        		String txtFile = doDelete.getAbsolutePath().replaceAll("mp4$", "xml");
				        		File xmlFile = new File(txtFile);
				        		if (xmlFile.exists()) {
				        			xmlFile.delete();
				        		}
				        	}
				        	doDelete.delete();
							// refreshList keeps is_end, so the list stays a media list even after
							// its last file is deleted.
							refreshList();
							Toast.makeText(getApplicationContext(), R.string.deleted_file, Toast.LENGTH_SHORT).show();
				            break;

				        case DialogInterface.BUTTON_NEGATIVE:
				            //No button clicked
				            break;
				        }
				    }
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.delete_question).setPositiveButton(R.string.i_am, dialogClickListener)
				    .setNegativeButton(R.string.i_am_not, dialogClickListener).show();
			break;
			
		case R.id.delete_dir:
			final File doDelete2 = temp_file;
			DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				        	// Deletes the folder and its contents, then relists the current
				        	// folder, which also recomputes is_end.
				        	StaticFunctions.deleteRecursive(doDelete2);
				        	prepareFilesList(file);
				        	Toast.makeText(getApplicationContext(), R.string.deleted_dir, Toast.LENGTH_SHORT).show();
				            break;

				        case DialogInterface.BUTTON_NEGATIVE:
				            //No button clicked
				            break;
				        }
				    }
				};

				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setMessage(R.string.delete_question).setPositiveButton(R.string.i_am, dialogClickListener2)
				    .setNegativeButton(R.string.i_am_not, dialogClickListener2).show();
			break;
			
		case R.id.play:
			Intent myIntent = new Intent(this, VideoActivity.class);
			Bundle b = new Bundle();
			b.putString("url", temp_file.getAbsolutePath());
			myIntent.putExtras(b);
			startActivity(myIntent);
			break;
			
		case R.id.play_default:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(temp_file), "video/*");
			startActivity(intent);
			break;
			
		case R.id.openImage:
			Intent intent2 = new Intent();
			intent2.setAction(Intent.ACTION_VIEW);
			intent2.setDataAndType(Uri.fromFile(temp_file), "image/*");
			startActivity(intent2);
			break;
			
		case R.id.share_video_file:
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(temp_file));
			sendIntent.setType("video/*");
			startActivity(sendIntent);
			break;
			
		case R.id.share_image_file:
			Intent sendImageIntent = new Intent();
			sendImageIntent.setAction(Intent.ACTION_SEND);
			sendImageIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(temp_file));
			sendImageIntent.setType("image/*");
			startActivity(sendImageIntent);
			break;
			
		case R.id.share_files:
			// Only pro builds send the video and its .xml together in one share; other builds open
			// the buy-pro screen instead.
			if (StaticFunctions.isPro()){
				ArrayList<Uri> uris = new ArrayList<Uri>();
				uris.add(Uri.fromFile(temp_file));
				String txtFile = temp_file.getAbsolutePath().replaceAll("mp4$", "xml");
				uris.add(Uri.fromFile(new File(txtFile)));
				
				Intent sendIntent2 = new Intent();
				sendIntent2.setAction(Intent.ACTION_SEND_MULTIPLE);
				sendIntent2.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				sendIntent2.setType("*/*");
				startActivity(sendIntent2);
			}
			else {
				SpecialFunctions.showBuyProScreen(this, false);
			}
			break;
		}
		
		return true;
	}

	/**
	   * Method for listing the given directory and displaying its contents.
	   * @param file - directory to list
	   */
	private void prepareFilesList(File file) {
		File[] list = file.listFiles();
		// is_end is recomputed from scratch: any .mp4 or .jpg child makes this a media folder, so
		// one clip among ten subfolders switches to VideoAdapter.
		is_end = false;
		MyFiles.clear();
		// A null listing leaves the list empty instead of closing the activity, unlike
		// refreshList.
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory() || list[i].getAbsolutePath().endsWith(".mp4") || list[i].getAbsolutePath().endsWith(".jpg")) {
					if (list[i].getAbsolutePath().endsWith(".mp4") || list[i].getAbsolutePath().endsWith(".jpg")) {
						is_end = true;
					}
					MyFiles.add(list[i].getName());
				}
			}
		}
		Collections.sort(MyFiles, Collections.reverseOrder());
		if (is_end) {
			setActionBarTitle(file.getParentFile().getName() + " / " + file.getName());
			setListAdapter(new VideoAdapter(this, R.layout.row_video, MyFiles, date_time, file));
		}
		else {
			setActionBarTitle(file.getName() + " / ");
			if (StaticFunctions.isFree()){
				setListAdapter(new AdvertisingAdapter(this, MyFiles));
			}
			else {
				setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, MyFiles));
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Goes up while the parent is the root directory or below it; otherwise it leaves.
		// With root "/sdcard/rec", "/sdcard/rec/d1" goes up to "/sdcard/rec", and from there the
		// parent "/sdcard" ends the activity.
		String parent = file.getParent();
		File tmp = new File(path);
		if (parent.startsWith(tmp.getAbsolutePath())) {
			file = new File(parent);
			File[] list = file.listFiles();
			is_end = false;
			setActionBarTitle(file.getName() + "/");
			MyFiles.clear();
			// This listing adds every child, not only folders and media as the other builders do,
			// and any .mp4 or .jpg sets is_end.
			for (int i = 0; i < list.length; i++) {
				if (list[i].getName().endsWith(".mp4") || list[i].getName().endsWith(".jpg")) {
					is_end = true;
				}
				MyFiles.add(list[i].getName());
			}
			Collections.sort(MyFiles, Collections.reverseOrder());
			
			if (is_end) {
				setListAdapter(new VideoAdapter(this, R.layout.row_video, MyFiles, date_time, file));
			}
			else {
				if (StaticFunctions.isFree()){
					setListAdapter(new AdvertisingAdapter(this, MyFiles));
				}
				else {
					setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, MyFiles));
				}
				// Scroll position is restored only in folder lists; on a media list, state stays
				// pending for a later step up.
				if (state != null){
					getListView().onRestoreInstanceState(state);
					state = null;
				}
			}
		}
		else {
		    finish();
		    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Saved only when a folder is set; onCreate reads these keys back.
		if (file!=null){
			outState.putString(FILE_PATH, file.getAbsolutePath());
			outState.putBoolean(IS_END, is_end);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Overflow submenu with ids 2 (refresh) and 3 (exit); onOptionsItemSelected matches these
		// literal ids.
		SubMenu sub = menu.addSubMenu(Menu.NONE,Menu.FIRST,Menu.NONE, R.string.settings);
		sub.setIcon(R.drawable.ic_more_vert_white_24dp);
		sub.add(Menu.NONE,2,Menu.NONE, R.string.refresh);
		sub.add(Menu.NONE,3,Menu.NONE, R.string.exit);
		sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case 2:
        	refreshList();
        	break;
        	
        case 3:
        	finish();
		    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        	break;
        	
        // The action-bar up arrow behaves exactly like back and climbs one folder.
        case android.R.id.home:
		    onBackPressed();
			break;
        }
		return true;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Rebuilds the list on every resume, so files added or removed while away show up. This
		// also runs right after onCreate's prepareFilesList.
		refreshList();
	}
	
	//Action bar HELPER METHODS
	
	/**
	 * Method for setting ActionBar title.
	 * @param title - new title
	 */
	private void setActionBarTitle(String title){
		// The action bar can be absent depending on the theme, and title updates are then skipped.
		if (getActionBar() != null){
			getActionBar().setTitle(title);
		}
	}
}
