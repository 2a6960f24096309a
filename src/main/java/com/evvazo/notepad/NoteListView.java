/*
 * Shows the saved folders and notes as one list inside the navigation drawer, where a folder's
 * notes appear as rows right under it only while it is expanded. onCreate wires the toolbar
 * buttons and loads the rows through onRefreshList. Taps open notes in the hosting EditorActivity
 * or expand and collapse folders. Long presses switch into an editing mode with check icons, where
 * the toolbar offers rename, delete and done. The editing flag and the long-pressed position are
 * static fields, so every instance and every Item's setIconState read the same values.
 */
package com.evvazo.notepad;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The context passed to the constructor must be an EditorActivity, because every handler casts
 * m_context to it to find buttons, the drawer and the open note.
 */
public class NoteListView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
  
  /**
   * Static so that the static nested Item class can read it in setIconState without a reference to
   * the view.
   */
  private static boolean m_isEditing = false;
  public boolean isEditing() { return m_isEditing; }
  
  /**
   * One list row, either a folder or a note. Notes in a folder are listed in its children and
   * point back through parent; they are in the adapter only while that folder is expanded.
   */
  public static class Item {
    public static final int COLLAPSED_BGCOLOR = 0xFFE0E0E0;
    public static final int OPENED_BGCOLOR    = 0xFFCACACA;
    
    public long   dbID       = 0;
    public String title      = "";
    public String createTime = "";
    public Item     parent     = null;
    public LinearLayout viewHolder = null;
    
    /**
     * Sort key; lists are loaded in descending IndexValue order, and rows read from the database
     * overwrite this default.
     */
    public long    indexValue = 100;
    public boolean isFolder   = false;
    public boolean isCollapsed  = true;
    public boolean isChecked  = false;   
    
    public ArrayList<Item> children = new ArrayList<Item>();
    
    /**
     * Picks the icon from three states (folder or note, collapsed or open, editing with or without
     * a check) and does nothing while no row view is bound. Collapsed folders and top-level notes
     * get the lighter gray, and open folders and the notes inside a folder get the darker one, so
     * an expanded folder and its notes share a shade.
     */
    public void setIconState() {      
      if (viewHolder != null) {
        ImageView iv = viewHolder.findViewById(R.id.note_icon);
        if (isFolder) {
          if (isCollapsed) {
            if (!m_isEditing) iv.setImageResource(R.drawable.folder_closed);
            else {
              if (!isChecked) iv.setImageResource(R.drawable.folder_closed_unchecked);
              else iv.setImageResource(R.drawable.folder_closed_checked);
            }
            viewHolder.setBackgroundColor(COLLAPSED_BGCOLOR);
          } else {
            if (!m_isEditing) iv.setImageResource(R.drawable.folder);
            else {
              if (!isChecked) iv.setImageResource(R.drawable.folder_unchecked);
              else iv.setImageResource(R.drawable.folder_checked);
            }
            viewHolder.setBackgroundColor(OPENED_BGCOLOR);
          }
        } else {
          if (!m_isEditing) iv.setImageResource(R.drawable.doc_empty);
          else {
            if (!isChecked) iv.setImageResource(R.drawable.doc_unchecked);
            else iv.setImageResource(R.drawable.doc_checked);
          }
          // A note with a parent is only on screen while its folder is expanded, so it takes the
          // open-folder shade.
          if (parent != null) viewHolder.setBackgroundColor(OPENED_BGCOLOR);
          else viewHolder.setBackgroundColor(COLLAPSED_BGCOLOR);          
        }
      }      
    }
  };

  private Context m_context = null;
  /**
   * Adapter position of the last long press, or -1 for none; setEditingMode uses it to decide
   * which row starts checked.
   */
  private static int m_selectedIndex = -1;
  
  public NoteListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    m_context = context;
  }

  /**
   * Must run after the activity's layout is inflated, since it looks up the toolbar buttons
   * through the activity; it ends by loading the rows.
   */
  public void onCreate() {
    setOnItemClickListener(this);
    setOnItemLongClickListener(this);
    
    EditorActivity activity = ((EditorActivity)m_context);
    ImageButton addFolderButton = activity.findViewById(R.id.add_folder_button);       
    addFolderButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onAddFolderClicked();
      }
    });
    
    ImageButton searchButton = activity.findViewById(R.id.search_button);       
    searchButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        EditorActivity activity = ((EditorActivity)m_context);
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        LinearLayout noteListLayout = activity.findViewById(R.id.notelist_layout); 
        // The drawer is closed first so it is not still open over the editor when the search
        // result comes back.
        if (drawerLayout.isDrawerOpen(noteListLayout)) {
          drawerLayout.closeDrawer(noteListLayout);
        }
        Intent i = new Intent(activity, SearchActivity.class);
        // The result returns to EditorActivity with request code MENU_SEARCH.
        activity.startActivityForResult(i, EditorActivity.MENU_SEARCH);
      }
    });
    
    ImageButton renameButton = activity.findViewById(R.id.rename_button);         
    renameButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onRenameClicked();
      }
    });
    
    ImageButton trashcanButton = activity.findViewById(R.id.trashcan_button);               
    trashcanButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onTrashCanClicked();
      }
    });
    
    ImageButton editButton = activity.findViewById(R.id.edit_button);    
    editButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setEditingMode(true);
      }
    });
    
    ImageButton doneButton = activity.findViewById(R.id.done_button);    
    doneButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setEditingMode(false);
      }
    });
    
    onRefreshList();
  }
  
  /**
   * Builds the rows from two queries: folders first, then notes, each ordered by IndexValue
   * descending. A note with FolderID 0 becomes a top-level row after all folders; any other note
   * is attached to its folder's children. Example: folders A (ID 3) and B (ID 5), note n1 in
   * folder 5 and note n2 in folder 0 give rows [A, B, n2] with n1 in B.children. Every folder
   * starts collapsed, so no child rows are in the adapter yet.
   */
  public void onRefreshList() {
    NoteDatabaseHelper dbHelper = new NoteDatabaseHelper(m_context);
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    
    Cursor cursor = null;
    try {
      cursor = db.rawQuery("select * from Folders order by IndexValue desc", new String[] {});
    } catch (SQLException e) { 
      // On a query error the message is shown and the current adapter stays as it was.
      Toast.makeText(m_context, e.getMessage(), Toast.LENGTH_SHORT).show(); 
      db.close();
      return;                
    }
    
    ArrayList<Item> items = new ArrayList<Item>();    
    
    for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
      Item item = new Item();
      item.isFolder = true;
      
      item.dbID       = cursor.getLong(cursor.getColumnIndex("FolderID"));
      item.title      = cursor.getString(cursor.getColumnIndex("Title"));
      item.indexValue = cursor.getLong(cursor.getColumnIndex("IndexValue"));
      
      items.add(item);
    }
    cursor.close();
    
    try {
      cursor = db.rawQuery("select NoteID, Title, CreateTime, FolderID, IndexValue from Notes order by IndexValue desc", new String[] {});
    } catch (SQLException e) { 
      Toast.makeText(m_context, e.getMessage(), Toast.LENGTH_SHORT).show();
      db.close();
      return;
    }
    
    for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
      Item item = new Item();
      item.isFolder = false;
      
      item.dbID       = cursor.getLong(cursor.getColumnIndex("NoteID"));
      item.title      = cursor.getString(cursor.getColumnIndex("Title"));
      item.createTime = cursor.getString(cursor.getColumnIndex("CreateTime"));
      item.indexValue = cursor.getLong(cursor.getColumnIndex("IndexValue"));
      
      long folderID   = cursor.getLong(cursor.getColumnIndex("FolderID"));
      
      // FolderID 0 marks a note that belongs to no folder.
      if (folderID != 0) {
        for (int i = 0; i < items.size(); ++i) {
          Item folder = items.get(i);
          // All folders precede the notes in items, so the first non-folder row ends the search. A
          // note whose folder ID matches no folder is added nowhere and is not shown.
          if (!folder.isFolder) {
            break;
          }
          if (folder.dbID == folderID) {
            folder.children.add(item);
            item.parent = folder;
            break;
          }
        }
      } else items.add(item);
    }
    
    cursor.close();
    db.close();
    
    // A new adapter replaces the old one, so expanded folders, checks and bound row views from
    // before are all dropped.
    NoteListAdapter adapter = new NoteListAdapter(m_context, items);
    setAdapter(adapter);    
  }
  
  /**
   * Swaps the toolbar: editing shows rename, delete and done, while normal mode shows add-folder,
   * search and edit. It then rebuilds the checks so that only the long-pressed row (and its notes,
   * if it is a folder) is checked, and redraws every visible icon.
   */
  public void setEditingMode(boolean mode) {
    EditorActivity activity = (EditorActivity)m_context;
    NoteListAdapter adapter = (NoteListAdapter)getAdapter();    
    
    m_isEditing = mode;
    
    if (m_isEditing) {
      ImageButton addFolderButton = activity.findViewById(R.id.add_folder_button);
      addFolderButton.setVisibility(View.GONE);
      
      ImageButton searchButton = activity.findViewById(R.id.search_button);
      searchButton.setVisibility(View.GONE);
      
      ImageButton editButton = activity.findViewById(R.id.edit_button);
      editButton.setVisibility(View.GONE);
      
      ImageButton renameButton = activity.findViewById(R.id.rename_button); 
      renameButton.setVisibility(View.VISIBLE);
      
      ImageButton trashcanButton = activity.findViewById(R.id.trashcan_button);
      trashcanButton.setVisibility(View.VISIBLE);
      
      ImageButton doneButton = activity.findViewById(R.id.done_button);
      doneButton.setVisibility(View.VISIBLE);
      
      LinearLayout listTollLayout = activity.findViewById(R.id.listtool_layout);
      listTollLayout.requestLayout();
    } else {
      // Reset before the check step below, so leaving editing mode leaves no row checked.
      m_selectedIndex = -1;
      
      ImageButton renameButton = activity.findViewById(R.id.rename_button);
      renameButton.setVisibility(View.GONE);
      
      ImageButton trashcanButton = activity.findViewById(R.id.trashcan_button);
      trashcanButton.setVisibility(View.GONE);
      
      ImageButton doneButton = activity.findViewById(R.id.done_button);
      doneButton.setVisibility(View.GONE);
      
      ImageButton addFolderButton = activity.findViewById(R.id.add_folder_button);
      addFolderButton.setVisibility(View.VISIBLE);
      
      ImageButton searchButton = activity.findViewById(R.id.search_button);
      searchButton.setVisibility(View.VISIBLE);
      
      ImageButton editButton = activity.findViewById(R.id.edit_button);
      editButton.setVisibility(View.VISIBLE);
      
      LinearLayout listTollLayout = activity.findViewById(R.id.listtool_layout);
      listTollLayout.requestLayout();
    }
    
    // Only rows now in the adapter are cleared; notes of a collapsed folder are not adapter rows.
    for (int i = 0; i < adapter.getCount(); ++i) {
      Item item = adapter.getItem(i);
      item.isChecked = false;
    }
    
    // Example: a long press on a folder at position 2 checks that folder and all of its notes,
    // including notes hidden while it is collapsed.
    if (m_selectedIndex != -1) {
      Item item = adapter.getItem(m_selectedIndex);
      item.isChecked = true;
      
      if (item.isFolder) {
        for (int i = 0; i < item.children.size(); ++i) {
          Item chitem = item.children.get(i);
          chitem.isChecked = true;
        }
      }
    }
    
    // Among visible rows, only the one at m_selectedIndex and the notes of that folder stay
    // checked. Each row's icon is then redrawn for the new mode.
    for (int i = 0; i < adapter.getCount(); ++i) {
      Item item = adapter.getItem(i);
      if (i == m_selectedIndex) item.isChecked = true;
      else if (item.parent == null || !item.parent.isChecked) item.isChecked = false;
      
      item.setIconState();
    }
  }

  /**
   * In normal mode a folder tap expands or collapses it, and a note tap opens that note in the
   * editor and closes the drawer. In editing mode a tap toggles the row's check and keeps folder
   * and note checks consistent.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    NoteListAdapter adapter = (NoteListAdapter)getAdapter();
    Item item = adapter.getItem(position);
    
    if (!m_isEditing) {
      if (item.isFolder) {
        if (item.isCollapsed) {
          // Children go right after the folder, in their stored order. Example: a folder at
          // position 1 with two notes puts them at positions 2 and 3.
          int pos = adapter.getPosition(item) + 1;
          
          for (int i = 0; i < item.children.size(); ++i) {
            Item childItem = item.children.get(i);
            adapter.insert(childItem, pos);
            ++pos;
          }
          
          item.isCollapsed = false;
        } else {
          for (int i = 0; i < item.children.size(); ++i) {
            Item childItem = item.children.get(i);
            adapter.remove(childItem);
            // Clearing the view reference makes later setIconState calls skip a row that is no
            // longer shown.
            childItem.viewHolder = null;
          }
          
          item.isCollapsed = true;
        }
        
        item.setIconState();
        adapter.notifyDataSetChanged();
        
      } else {
        EditorActivity activity = ((EditorActivity)m_context);  
        NoteDatabaseWrapper dbWrapper = new NoteDatabaseWrapper(activity);
        
        // The save is attempted only when the open note has changes, so an unchanged note moves on
        // without writing. If the save fails, the drawer stays open and the message is shown.
        if (!activity.noteEdit.isModified() || dbWrapper.saveCurrentNote()) {
          // Re-reading is skipped when the tapped note is already open, which keeps the editor's
          // current state.
          if (activity.noteEdit.noteID != item.dbID) {
            // A failed read shows the message, but the drawer still closes below.
            if (!dbWrapper.readNote(item.dbID)) {              
              Toast.makeText(activity, dbWrapper.getMessage(), Toast.LENGTH_SHORT).show();  
            }
          }
          
          DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
          LinearLayout noteListLayout = activity.findViewById(R.id.notelist_layout);
          drawerLayout.closeDrawer(noteListLayout);
        } else {
          Toast.makeText(activity, dbWrapper.getMessage(), Toast.LENGTH_SHORT).show();
          return;
        }
      }
    } else {
      if (item.isChecked) item.isChecked = false;
      else item.isChecked = true;
      
      // A folder's check is copied to all of its notes, shown or not.
      if (item.isFolder) {
        for (int i = 0; i < item.children.size(); ++i) {
          Item chItem = item.children.get(i);
          chItem.isChecked = item.isChecked;
        }
        
        // Only an expanded folder's notes are on screen, so only then are their icons redrawn.
        if (!item.isCollapsed) {
          for (int i = 0; i < item.children.size(); ++i) {
            Item chItem = item.children.get(i);
            chItem.setIconState();
          }
        }
      } else {
        // Unchecking one note clears its folder's check, so the folder is not left checked while
        // one of its notes is unchecked; the delete handler removes a checked collapsed folder
        // together with all of its notes.
        if (!item.isChecked && item.parent != null) {
          item.parent.isChecked = false;
          item.parent.setIconState();
        }
      }
      
      item.setIconState();
    }    
  }
  
  /**
   * Returns true to consume the press, so no item click also fires. In normal mode it enters
   * editing mode, which checks the pressed row via m_selectedIndex.
   */
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    m_selectedIndex = position;
    
    if (!m_isEditing) setEditingMode(true);
    else {
      NoteListAdapter adapter = (NoteListAdapter)getAdapter();
      
      Item item = adapter.getItem(position);
      if (!item.isChecked) {
        item.isChecked = true;
        item.setIconState();
      }
      
      // The drag uses the row view as both its shadow and its local state, and it carries no
      // ClipData.
      View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(item.viewHolder);
      item.viewHolder.startDrag(null, shadowBuilder, item.viewHolder, 0);
    }
    
    return true;
  }
  
  /**
   * Asks for a name in a dialog prefilled with the untitled text and then inserts the new folder
   * at the top of the list.
   */
  private void onAddFolderClicked() {
    final EditorActivity activity = ((EditorActivity)m_context);
    final EditText input = new EditText(activity); 
    input.setText(R.string.untitled);
    
    AlertDialog.Builder dlg = new AlertDialog.Builder(activity);       
    dlg.setTitle(R.string.notice_name_input);        
    dlg.setView(input)
    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {                                    
        dialog.dismiss(); 
        String folderName = input.getText().toString().trim();
        // A name that is empty after trimming is rejected and nothing is written.
        if (folderName.length() == 0) {
          Toast.makeText(activity, R.string.warning_file_not_selected, Toast.LENGTH_SHORT).show();
          return;
        }
        
        // Folders lead the list in descending IndexValue order, so the first folder found holds
        // the largest value. Adding INDEX_INCREMENT puts the new folder above it after a reload.
        // With no folders the value is just the increment.
        long indexValue = 0;
        NoteListAdapter adapter = (NoteListAdapter)getAdapter();
        for (int i = 0; i < adapter.getCount(); ++i) {
          Item item = adapter.getItem(i);
          if (item.isFolder) {
            indexValue = item.indexValue;
            break;
          }
        }
        indexValue += SettingsActivity.INDEX_INCREMENT;
        
        NoteDatabaseHelper dbHelper = new NoteDatabaseHelper(activity);
        long ID = dbHelper.addFolder(folderName, indexValue);
        
        // An ID of 0 from addFolder is treated as a failed insert.
        if (ID == 0) {
          Toast.makeText(activity, R.string.warning_file_not_selected, Toast.LENGTH_SHORT).show();
          return;
        } 
        
        Item folderItem = new Item();
        folderItem.dbID      = ID;
        folderItem.title     = folderName;
        folderItem.indexValue = indexValue;
        folderItem.isFolder = true;
        adapter.insert(folderItem, 0);
        adapter.notifyDataSetChanged();
      }
    })
    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
      }
    });
    dlg.show();
  }
  
  /**
   * Renames the first checked row, and does nothing when no row is checked.
   */
  private void onRenameClicked() {
    final NoteListAdapter adapter = (NoteListAdapter)getAdapter();
    final Item item = adapter.getCheckedFirst();
    
    if (item != null) {
      final EditorActivity activity = ((EditorActivity)m_context);
      final EditText input = new EditText(activity);
      input.setText(item.title);
      
      AlertDialog.Builder dlg = new AlertDialog.Builder(activity);                    
      dlg.setTitle(R.string.notice_name_input);        
      dlg.setView(input)
      .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {                                    
          dialog.dismiss(); 
          // Trimmed empty names are refused before the database is opened.
          String newName = input.getText().toString().trim();
          if (newName.length() == 0) {
            Toast.makeText(activity, R.string.warning_file_not_selected, Toast.LENGTH_SHORT).show();
            return;
          }
          
          NoteDatabaseHelper dbHelper = new NoteDatabaseHelper(activity);
          SQLiteDatabase db = dbHelper.getWritableDatabase();
          
          ContentValues cv = new ContentValues();
          cv.put("Title", newName);
          
          try {
            // The row's kind decides the table, and its dbID selects the record.
            if (item.isFolder) db.update("Folders", cv, "FolderID=?", new String[] {Long.toString(item.dbID)});
            else db.update("Notes", cv, "NoteID=?", new String[] {Long.toString(item.dbID)});
          } catch (SQLException e) { 
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show(); 
            db.close();
            return;
          }
          db.close();
          
          // The in-memory title and the visible label change only after the update succeeded, so
          // on error they keep the old name.
          item.title = newName;
          if (item.viewHolder != null) {
            TextView titleLabel = item.viewHolder.findViewById(R.id.title_label);
            titleLabel.setText(item.title);
            
            item.viewHolder.invalidate();
          }
        }
      })
      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          dialog.cancel();
        }
      });      
      dlg.show();      
    }
  }
  
  /**
   * After a confirmation dialog, deletes every checked row, notes first and then folders. It does
   * nothing when no row is checked.
   */
  private void onTrashCanClicked() {
    final EditorActivity activity = (EditorActivity)m_context;
    final NoteListAdapter adapter = (NoteListAdapter)getAdapter();
    
    final ArrayList<Item> items = adapter.getCheckedItems();
    
    if (items.size() == 0) return;
    
    AlertDialog.Builder dlg = new AlertDialog.Builder(activity);             
    dlg.setMessage(R.string.notice_r_u_sure)
    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        
        NoteDatabaseWrapper sqlWrapper = new NoteDatabaseWrapper(activity);
        
        // Set when the note open in the editor is among those deleted, so the editor can load
        // another note afterward.
        boolean curNoteIsDeleted = false;
        
        // remove note item from list
        for (int i = 0; i < items.size(); ++i) {
          Item item = items.get(i);
          
          // Notes come first so each one is removed from its folder's children before that folder
          // is handled below. The first failed delete stops the whole action.
          if (!item.isFolder) {            
            if (!sqlWrapper.deleteNote(item.dbID)) {
              Toast.makeText(activity, sqlWrapper.getMessage(), Toast.LENGTH_SHORT).show();
              // The adapter is notified and a deleted open note replaced here because of the
              // early return, which skips both at the end.
              adapter.notifyDataSetChanged();
              if (curNoteIsDeleted) sqlWrapper.readNote(0);
              return;
            }
            
            if (item.dbID == activity.noteEdit.noteID) curNoteIsDeleted = true;
            
            if (item.parent != null) {
              Item folderItem = item.parent;
              folderItem.children.remove(item);
              
              // The folder's second label shows its remaining note count followed by the item
              // text.
              TextView timeLabel = folderItem.viewHolder.findViewById(R.id.createtime_label);
              timeLabel.setText(Integer.toString(folderItem.children.size()) + m_context.getString(R.string.item));
            }
            item.viewHolder = null;
            
            adapter.remove(item);
          }
        }
        
        // remove folder item from list
        for (int i = 0; i < items.size(); ++i) {
          Item item = items.get(i);
          
          if (item.isFolder) {
            // An expanded folder's checked notes were adapter rows and were already deleted above.
            // A collapsed folder's notes are not rows, so they are deleted here.
            if (item.isCollapsed) {
              // Iterates over a copy because children shrinks as each note is removed.
              ArrayList<Item> subItems = new ArrayList<Item>(); 
              for (int j = 0; j < item.children.size(); ++j) {
                subItems.add(item.children.get(j));
              }
              
              for (int k = 0; k < subItems.size(); ++k) {
                Item subItem = subItems.get(k);
                if (!sqlWrapper.deleteNote(subItem.dbID)) {
                  Toast.makeText(activity, sqlWrapper.getMessage(), Toast.LENGTH_SHORT).show();
                  if (curNoteIsDeleted) sqlWrapper.readNote(0);
                  return;
                }
                subItem.viewHolder = null;
                item.children.remove(subItem);
                
                if (subItem.dbID == activity.noteEdit.noteID) curNoteIsDeleted = true;
              }
              subItems.clear();
            }
            
            NoteDatabaseHelper dbHelper = new NoteDatabaseHelper(activity);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            
            // The ID is a long, so the concatenated statement holds only its digits.
            String sqlStr = "delete from Folders where FolderID=" + Long.toString(item.dbID);
            try {
              db.execSQL(sqlStr);
            } catch (SQLException e) {
              Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
              db.close();
              
              // A failed folder delete leaves the loop, but the adapter refresh and the open-note
              // check below still run.
              break;
            }
            db.close();
            
            item.viewHolder = null;
            adapter.remove(item);
          }
        }
        
        adapter.notifyDataSetChanged();
        items.clear();
        
        // When the open note was deleted, the editor reads note 0 in its place.
        if (curNoteIsDeleted) {
          if (!sqlWrapper.readNote(0)) {            
            Toast.makeText(activity, sqlWrapper.getMessage(), Toast.LENGTH_SHORT).show();
          }
        }
      }
    })
    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
      }
    });      
    dlg.show();
  }
}
