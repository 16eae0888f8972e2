/*
 * Folder picker over external storage that returns a writable directory path to its caller.
 * onCreate checks the storage state and then lists the root's visible subfolders. navigateTo
 * refills the items list that the adapter shows, pushing the current scroll position on
 * scrollStack so navigateUp can restore it. selectFolder receives a Message whose what field is a
 * row index, checks that the folder can really be written to, and returns it as a "path" extra
 * with RESULT_OK.
 */
package com.lanvovex.privatebackup.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovex.privatebackup.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

public class ListFolderActivity extends android.support.v7.app.AppCompatActivity {

  ListView listView;
  private TextView titleView;
 
  /**
   * Set on the first successful initRootDir and kept for later calls.
   */
  private File rootDir = null;
  /**
   * The adapter is given this same list, so it is cleared and refilled in place and then followed
   * by notifyDataSetChanged.
   */
  ArrayList items = new ArrayList();
  /**
   * Holds Integer first-visible positions, one pushed for each successful navigateTo.
   */
  private Stack scrollStack = new Stack();

  private FileListAdapter adapter;
  private File currentDir = null;
  private Handler handler = new FolderHandler(this);

  /**
   * Read-only mounts are also accepted, so the folders can be listed even though none of them may
   * pass selectFolder's write test.
   */
  final boolean initRootDir() {
    boolean initOk = true;
    final String state = Environment.getExternalStorageState();
    if ( !(state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) ) {   
      initOk = false;
    }
    else {
      if ( rootDir == null ) {
        rootDir = Environment.getExternalStorageDirectory();
      }
    }
    return initOk;
   }

  private void initViews() {
    setContentView( R.layout.activity_list_folder );

    listView = (ListView) findViewById( android.R.id.list );
    adapter = new FileListAdapter( this, items, listView, handler );
    listView.setAdapter( adapter );
    listView.setOnItemClickListener( new FolderItemClickListener(this));
    titleView = (TextView)findViewById( R.id.title_tip );
  }

  // list visible sub dirs of given dir, skipping LOST.DIR
  private ArrayList listSubDirectories( File parentDir )
  {

    // listFiles gives null on an I/O error or when parentDir is not a directory. That becomes an
    // empty list, which navigateTo treats as having no subfolders.
    File[] files = parentDir.listFiles();
    if( files == null ) {
      return new ArrayList();
    }
    // File ordering compares path names as strings, so upper-case names sort first; for example,
    // "Music" comes before "books".
    Arrays.sort( files );

    ArrayList dirs = new ArrayList();
    for( File dir : files ) {
      // Keeps only non-hidden directories other than LOST.DIR in any letter case. For example,
      // ".thumbs", a plain file and "Lost.Dir" are all skipped.
      if( !(dir.isDirectory() && !dir.isHidden() && !dir.getName().equalsIgnoreCase( "lost.dir" )) ) {
        continue;
      }
      dirs.add( dir );
    }
    return dirs;
  }

  // show sub dirs of given dir
  boolean navigateTo( File navDir )
  {
    // Returns false, with list, title and currentDir unchanged, when navDir is null or has no
    // visible subfolders. Only the second case shows a toast. Row 0 is always the "navigate up"
    // entry. Rows from 1 on also carry the folder path.
    boolean ok = false;
    if( navDir != null ) {
      ArrayList subDirs = listSubDirectories( navDir );
      if( subDirs.size() > 0 ) {
        scrollStack.push( listView.getFirstVisiblePosition() );
        items.clear();
        ItemInfo up = new ItemInfo();
        up.name = getString( R.string.navigate_up );
        items.add( up );
        for( int i = 0; i < subDirs.size(); i++ ) {
          File dirFile = (File) subDirs.get( i );
          ItemInfo item = new ItemInfo();
          item.name = dirFile.getName();
          item.path = dirFile.getPath();
          items.add( item );
        }

        adapter.notifyDataSetChanged();
        currentDir = navDir;
        titleView.setText( currentDir.getPath() );
        ok = true;
      } else {
        Toast.makeText( getApplicationContext(), R.string.no_descendant, Toast.LENGTH_SHORT ).show();
      }
    }
    return ok;
  }

  /**
   * currentDir is set before navigateTo, so navigateUp has a directory even when the root has no
   * visible subfolders and navigateTo changes nothing.
   */
  private void showRoot()
  {
    currentDir = rootDir;
    navigateTo( currentDir );
  }

  /**
   * Example: at the root, scrolled to row 5, opening A pushes 5. Going back up from A while at row
   * 3 pushes 3, giving [5, 3]. The pop below drops 3, the next pop yields 5, and the root list is
   * selected at row 5.
   */
  final void navigateUp()
  {
    File parent = currentDir.getParentFile();
    if( parent != null ) {
      if( navigateTo( parent ) ) {
        // Drops the position navigateTo just pushed; the next one is the parent's own. An empty
        // stack scrolls to the top.
        scrollStack.pop();
        int pos = scrollStack.size() > 0 ? (Integer) scrollStack.pop() : 0;
        listView.setSelection( pos );
      }
    }
  }

  void selectFolder( Message m )
  {
    // m.what indexes items, so it must be a row from 1 on, where path is set.
    ItemInfo sel = (ItemInfo) items.get( m.what );
    File file = new File( sel.path );
    // canWrite is a quick first filter. A real temp file (prefix "mbr", default ".tmp" suffix) is
    // then created and deleted, and an IOException turns the result false.
    boolean writable = file.canWrite();
    if( writable ) {
      try {
        File testFile = File.createTempFile( "mbr", null, file );
        testFile.delete();
      } catch( IOException e ) {
        writable = false;
        e.printStackTrace();
      }
    }
    if( writable ) {
      Intent resultData = new Intent();
      resultData.putExtra( "path", sel.path );
      setResult( Activity.RESULT_OK, resultData );
      finish();
    } else {
      // On failure the row's check mark is cleared and the list redrawn, so an unusable pick
      // doesn't stay marked.
      sel.checked = false;
      Toast.makeText( getApplicationContext(), R.string.cannot_write, Toast.LENGTH_SHORT ).show();
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    // Set up the action bar so that the app icon looks "up"
    getSupportActionBar().setDisplayHomeAsUpEnabled( true );

    // Without mounted storage there is nothing to list, so the screen closes right after the
    // toast.
    if( !initRootDir() ) {
      Toast.makeText( getApplicationContext(), R.string.sdcard_unavailable_dialog_title, Toast.LENGTH_SHORT ).show();
      finish();
    } else {
      initViews();
      showRoot();
    }
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    switch( item.getItemId() ) {
    case android.R.id.home:
      // Respond to the action bar's Up/Home button
      android.support.v4.app.NavUtils.navigateUpFromSameTask( this );
      return true;
    }
    return super.onOptionsItemSelected( item );
  }

}
