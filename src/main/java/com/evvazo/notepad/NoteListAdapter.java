/*
 * Shows notes and folders as one flat list of rows, where an expanded folder's notes follow its
 * row, and lets checked rows be dragged onto another row to reorder or refile them. Each item
 * keeps the row view it is drawn in; getView sets it, and the drag listener uses it to find which
 * item a drop landed on. A drop changes the in-memory tree (parent and children), the adapter rows
 * and the database rows of the moved items together. Rows run in falling IndexValue order, so
 * moved items get values between the target and the row above, and a level is renumbered when no
 * gap is left.
 */
package com.evvazo.notepad;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvazo.notepad.NoteListView.Item;

import java.util.ArrayList;

public class NoteListAdapter extends ArrayAdapter<Item> {

	public NoteListAdapter(Context context, ArrayList<Item> items_original)
	{
		super(context, 0, items_original);
	}
	/**
	 * Folders are skipped, so only a note with this ID can match; returns null when no note row in
	 * the adapter has it.
	 */
	public Item getItemByNoteID(long dbID)
	{
		Item target=null;
		for(int i=0;i<getCount();i++)
		{
			Item item=getItem(i);
			if(!item.isFolder && item.dbID == dbID)
			{
				target=item;
				break;
			}
		}
		return target;
	}
	/**
	 * Matches by the row each item holds, so only items that currently have a row can be found;
	 * returns null for a view no item holds.
	 */
	public Item getItemByView(View view)
	{
		Item target=null;
		for(int i=0;i<getCount();i++)
		{
			Item item=getItem(i);
			if(item.viewHolder!=null)
			{
				if(item.viewHolder.equals(view))
				{
					target=item;
					break;
				}
			}
		}
		return target;
	}
	public Item getCheckedFirst()
	{
		Item first=null;
		for(int i=0;i<getCount();i++)
		{
			Item item=getItem(i);
			if(item.isChecked)
			{
				first=item;
				break;
			}
		}
		return first;
	}
	public ArrayList<Item> getCheckedItems()
	{
		ArrayList<Item> items=new ArrayList<Item>();
		for(int i=0;i<getCount();i++)
		{
			Item item=getItem(i);
			if(item.isChecked)
				items.add(item);
		}
		return items;
	}
	/**
	 * Children are walked through each folder's own list as well, so notes of a collapsed folder,
	 * which have no adapter row, are also changed; icons are redrawn only for items that have a
	 * row.
	 */
	public void setCheckAll(boolean checked)
	{
		for(int i=0;i<getCount();i++)
		{
			Item item=getItem(i);
			if(item.isFolder)
			{
				for(int j=0;j<item.children.size();j++)
				{
					Item child=item.children.get(j);
					if(child.isChecked!=checked)
					{
						child.isChecked=checked;
						if(child.viewHolder!=null)
							child.setIconState();
					}
				}
			}
			if(item.isChecked!=checked)
			{
				item.isChecked=checked;
				if(item.viewHolder!=null)
					item.setIconState();
			}
		}
	}
	
	/**
	 * The folders, or the notes outside folders, in list order.
	 */
	private ArrayList<Item> getLevel(boolean folders)
	{
		ArrayList<Item> items=new ArrayList<Item>();
		for(int i=0;i<getCount();i++)
		{
			Item item=getItem(i);
			if(item.isFolder==folders && item.parent==null)
				items.add(item);
		}
		return items;
	}
	/**
	 * Gives the items new index values 100 apart in list order, for a drop that found no room left
	 * between its two neighbours.
	 */
	private void renumber(SQLiteDatabase database, String table, String idColumn, ArrayList<Item> items)
	{
		for(int i=0;i<items.size();i++)
		{
			Item item=items.get(i);
			// The first item gets the largest value, matching the falling order of the list; with
			// three items and an INCREMENT of 100 they get 300, 200 and 100.
			item.indexValue=SettingsActivity.INDEX_INCREMENT*(items.size()-i);
			ContentValues values=new ContentValues();
			values.put("IndexValue", Long.toString(item.indexValue));
			try {
				database.update(table, values, idColumn+"=?", new String[]{Long.toString(item.dbID)});
			} catch(SQLException exception) {
				Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Context context=getContext();
        View view = convertView;
        if (view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.note_row, parent, false);
        }
        Item item = getItem(position);
        
        // The item remembers its current row, so drag events can map a view back to its item. A
        // recycled row is taken from the item that held it before.
        Item previous=getItemByView(view);
        // Without clearing the old holder, two items would claim the same view and getItemByView
        // could return the wrong one.
        if(previous!=null)
        	previous.viewHolder=null;
        item.viewHolder=(LinearLayout)view;
        item.setIconState();
        
        TextView text=(TextView)item.viewHolder.findViewById(R.id.title_label);
        text.setText(item.title);

        text=(TextView)item.viewHolder.findViewById(R.id.createtime_label);
    	// A folder row shows its child count in place of a creation time.
    	if(item.isFolder)
    		text.setText(Integer.toString(item.children.size()) + context.getString(R.string.item));
    	else
    		text.setText(item.createTime);
        
        item.viewHolder.setOnDragListener(m_dragListener);

        return view;
    }

	/**
	 * It returns true for every event, which Android requires at ACTION_DRAG_STARTED for the row
	 * to keep getting later drag events, including the drop.
	 */
	private View.OnDragListener m_dragListener=new View.OnDragListener()
	{
		@Override
		public boolean onDrag(View droppedView, DragEvent event)
		{
			Context context=getContext();
			
			Item dropped_item=getItemByView(droppedView);
			if(dropped_item!=null)
			{
				switch (event.getAction())
				{
				case DragEvent.ACTION_DRAG_ENTERED:
					dropped_item.viewHolder.setBackgroundColor(context.getResources().getColor(R.color.dropped_item));
					break;
				case DragEvent.ACTION_DRAG_ENDED:
				case DragEvent.ACTION_DRAG_EXITED:
					// Top-level notes go back to the collapsed colour; folders and notes inside a
					// folder get the opened colour.
					if(!dropped_item.isFolder && dropped_item.parent==null)
						dropped_item.viewHolder.setBackgroundColor(Item.COLLAPSED_BGCOLOR);
					else
						dropped_item.viewHolder.setBackgroundColor(Item.OPENED_BGCOLOR);
					break;
				}
				if(event.getAction()==DragEvent.ACTION_DROP)
				{
					if(dropped_item.isChecked)
					{
						Toast.makeText(context, R.string.warning_overlapped_dragdrop, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The drag's local state is the row that started it; if no item holds that
						// view any more, the drop does nothing.
						Item first_checked=getItemByView((View)event.getLocalState());
						if(first_checked!=null)
						{
							// The kind of the dragged row decides the whole move: a note drag
							// moves only checked notes, a folder drag moves only checked folders.
							boolean moved_folder=first_checked.isFolder;
							
							// All checked items are unchecked here, including those filtered out
							// below, so every checked box is cleared whatever happens next.
							ArrayList<Item> checked_items=getCheckedItems();
							for(int i=0;i<checked_items.size();i++)
							{
								Item item=checked_items.get(i);
								item.isChecked=false;
								item.setIconState();
							}
							
							NoteDatabaseHelper databaseHelper=new NoteDatabaseHelper(context);
							SQLiteDatabase database=databaseHelper.getWritableDatabase();
							
						    if(!moved_folder)
						    {
						    	// The index advances only when nothing was removed, since removing
						    	// shifts the next item into place i.
						    	for(int i=0;i<checked_items.size();)
				    			{
						    		Item item=checked_items.get(i);
						    		if(item.isFolder)
						    			checked_items.remove(i);
						    		else
						    		{
						    			if(item.parent!=null)
						    			{
						    				// The note is detached from its old folder before
						    				// being re-added anywhere.
						    				item.parent.children.remove(item);
						    				item.parent=null;
						    			}
						    			remove(item);
						    			item.viewHolder=null;
						    			
						    			i++;
						    		}
				    			}
				    			
								if(dropped_item.isFolder)
								{
									String updated_FolderID=Long.toString(dropped_item.dbID);
									
									// Positions are read after the moved rows were removed, so
									// they refer to the shortened list; plus one puts the notes
									// right under the folder row.
									int position_drop=getPosition(dropped_item);
									position_drop++;
									
									long position_index=0;
									// New values count up from the folder's first child, or from 0
									// when it is empty. With a first child at 200 and two moved
									// notes, the last one gets 300 and the first 400, so both sit
									// above the old children in their original order.
									if(dropped_item.children.size()>0)
									{
										Item child=dropped_item.children.get(0);
										position_index=child.indexValue;
									}
									
									// Going backwards while adding at index 0 and inserting at the
									// same position leaves the moved items in their original
									// order.
									for(int i=checked_items.size()-1;i>=0;i--)
									{
										Item item=checked_items.get(i);
										
										dropped_item.children.add(0, item);
										item.parent=dropped_item;
										
										position_index+=SettingsActivity.INDEX_INCREMENT;
										item.indexValue=position_index;
										
										// Notes moved into a collapsed folder join only its
										// children list and get no row until it is expanded.
										if(!dropped_item.isCollapsed)
											insert(item, position_drop);
										
										if(item.viewHolder!=null)
											item.viewHolder.setBackgroundColor(Item.OPENED_BGCOLOR);
										
										ContentValues values=new ContentValues();
										values.put("FolderID", updated_FolderID);
										values.put("IndexValue", Long.toString(position_index));
										
										try {
											database.update("Notes", values, "NoteID=?", new String[]{Long.toString(item.dbID)});
										} catch(SQLException exception) {
					    					Toast.makeText(context, exception.getMessage(), Toast.LENGTH_SHORT).show();
										}
									}
								}
				    			else
				    			{
				    				Item neighbor=null;
				    				int position_drop=getPosition(dropped_item);
				    				// A folder directly above, or a note of another folder, is not
				    				// used as a bound, so the step falls back to 100.
				    				if(position_drop>0)
				    				{
				    					neighbor=getItem(position_drop-1);
				    					if(neighbor.isFolder || neighbor.parent!=dropped_item.parent)
				    						neighbor=null;
				    				}
				    				
				    				long position_difference=SettingsActivity.INDEX_INCREMENT;
				    				// The gap to the row above is split into equal steps. With the
				    				// neighbour at 500, the target at 300 and three notes, the
				    				// step is 50 and the notes get 450, 400 and 350 above the
				    				// target.
				    				if(neighbor!=null)
				    					position_difference=(neighbor.indexValue-dropped_item.indexValue)/(checked_items.size()+1);
				    				
				    				// A FolderID of "0" stores a note that is in no folder.
				    				String updated_FolderID="0";
									long position_index=dropped_item.indexValue;
									
				    				if(dropped_item.parent!=null)
				    				{
				    					Item folder=dropped_item.parent;
									    updated_FolderID=Long.toString(folder.dbID);
									    
									    // Moved notes go into the folder's child list just before
									    // the target, matching where their rows are inserted.
									    int list_index=folder.children.indexOf(dropped_item);

				    					for(int i=checked_items.size()-1;i>=0;i--)
				    					{
				    						Item item=checked_items.get(i);

				    						folder.children.add(list_index, item);
					    					item.parent=folder;
					    					
					    					if(item.viewHolder!=null)
					    						item.viewHolder.setBackgroundColor(Item.OPENED_BGCOLOR);
				    					}
				    				}
				    				else
				    				{
				    					for(int i=checked_items.size()-1;i>=0;i--)
				    					{
				    						Item item=checked_items.get(i);
				    						if(item.viewHolder!=null)
				    							item.viewHolder.setBackgroundColor(Item.COLLAPSED_BGCOLOR);
				    					}
				    				}
				    					
				    				for(int i=checked_items.size()-1;i>=0;i--)
									{
				    					Item item=checked_items.get(i);

								    	position_index+=position_difference;
								    	item.indexValue=position_index;
								    	
								    	insert(item, position_drop);

										ContentValues values=new ContentValues();
										values.put("FolderID", updated_FolderID);
										values.put("IndexValue", Long.toString(position_index));
										
										try {
											database.update("Notes", values, "NoteID=?", new String[]{Long.toString(item.dbID)});
										} catch(SQLException exception) {
					    					Toast.makeText(context, exception.getMessage(), Toast.LENGTH_SHORT).show();
										}
									}
									// A step of 0 happens when the gap is smaller than the number
									// of moved items plus one, for example 301 above 300 with two
									// notes; the moved notes then share the target's value, so the
									// whole level is renumbered.
									if(position_difference==0)
										renumber(database, "Notes", "NoteID", dropped_item.parent!=null ? dropped_item.parent.children : getLevel(false));
				    			}
						    }
						    else
						    {
						    	// Folders dropped on a note are only unchecked and stay where they
						    	// are.
						    	if(dropped_item.isFolder)
						    	{
						    		for(int i=0;i<checked_items.size();)
					    			{
					    				Item item=checked_items.get(i);
					    				if(!item.isFolder)
					    					checked_items.remove(i);
					    				else
					    				{
					    					// An expanded folder's child rows are taken out and
					    					// the folder is marked collapsed, so it moves as a
					    					// single row.
					    					if(!item.isCollapsed)
					    					{
					    						for(int k=0;k<item.children.size();k++)
					    						{
					    							Item child=item.children.get(k);
					    							remove(child);
					    							child.viewHolder=null;
					    						}
					    						item.isCollapsed=true;
					    					}
						    				remove(item);
						    				item.viewHolder=null;

					    					i++;
					    				}
					    			}
									
									Item neighbor=null;
									int position_drop=getPosition(dropped_item);
									// The bound is the nearest folder above, skipping any note
									// rows between the two folders.
									for(int i=position_drop-1;i>=0;i--)
									{
										Item item=getItem(i);
										if(item.isFolder)
										{
											neighbor=item;
											break;
										}
									}

									long position_index=dropped_item.indexValue;
				    				long position_difference=SettingsActivity.INDEX_INCREMENT;
				    				if(neighbor!=null)
				    					position_difference=(neighbor.indexValue-dropped_item.indexValue)/(checked_items.size()+1);
									
									for(int i=checked_items.size()-1;i>=0;i--)
									{
										Item item=checked_items.get(i);

								    	position_index+=position_difference;
								    	item.indexValue=position_index;
								    	
								    	insert(item, position_drop);

										ContentValues values=new ContentValues();
										values.put("IndexValue", Long.toString(position_index));
										
										try {
											database.update("Folders", values, "FolderID=?", new String[]{Long.toString(item.dbID)});
										} catch(SQLException exception) {
					    					Toast.makeText(context, exception.getMessage(), Toast.LENGTH_SHORT).show();
										}
									}
									if(position_difference==0)
										renumber(database, "Folders", "FolderID", getLevel(true));
						    	}
						    }
						    
						    // The database opened for this drop is closed only after every update
						    // and any renumbering.
						    database.close();
						    notifyDataSetChanged();
						}
					}
				}
			}
			return true;
		}
	};
}
