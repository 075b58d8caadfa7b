/*
 * Lists the available notification characters, marks the active one, and lets the user switch to
 * or configure a character. onCreate loads the characters through CharacterManager and adds one
 * SimpleListAdapter row per character. It keeps the array and the adapter in fields so the click
 * handlers can map a row position back to its character. A tap moves the marker string to the
 * tapped row, stores that character's directory path in SaveData under a shared lock and
 * reschedules notifications. A long press opens GhostSettingsActivity with that character's Lua
 * save data.
 */
package dordavex.ghostnotification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import dordavex.ghostnotification.system.CharacterManager;
import dordavex.ghostnotification.system.NotificationCharacterData;
import dordavex.ghostnotification.system.NotificationReserver;
import dordavex.ghostnotification.system.SaveData;
import dordavex.ghostnotification.system.SimpleListAdapter;
import dordavex.util.LuaSaveData;
import dordavex.util.LuaScript;

public class GhostListActivity extends Activity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{

    /**
     * Same order as the adapter rows, so a row position indexes this array directly.
     */
    private NotificationCharacterData[] data_list_ = null;
    private SimpleListAdapter adapter_ = null;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.content_ghost_list );

        // Called before GetCharacters so the array read next comes from this load.
        CharacterManager.LoadCharacters( this );
        NotificationCharacterData[] list = CharacterManager.GetCharacters();
        NotificationCharacterData active
                = CharacterManager.FindActiveCHaracter( this );

        SimpleListAdapter adapter = new SimpleListAdapter( this );
        for(NotificationCharacterData data : list)
        {
            // Rows are matched to the active character by comparing directory files; when no
            // character is active, every row gets an empty subtitle.
            if( active != null
                    && active.GetDir().equals(data.GetDir()) )
            {
                adapter.AddItem( data.GetName(), "\u30a2\u30af\u30c6\u30a3\u30d6" );
            }
            else
            {
                adapter.AddItem( data.GetName(), "" );
            }
        }

        ListView list_view
                = (ListView)this.findViewById( R.id.ghost_list );
        list_view.setAdapter( adapter.GetAdapter() );
        data_list_ = list;
        adapter_ = adapter;

        list_view.setOnItemClickListener( this );
        list_view.setOnItemLongClickListener( this );
    } // void onCreate(Bundle)

    public void onItemClick( AdapterView<?> parent, View view,
            int position, long id )
    {
        // Ignores taps before onCreate has stored the list, and positions beyond it.
        if( data_list_ != null && position < data_list_.length )
        {
            // Load, set and save run under the shared SaveData lock so another holder of that lock
            // cannot interleave its own load-modify-save.
            synchronized (SaveData.getSyncObject())
            {
                for( int index = 0; index < data_list_.length; index++ )
                {
                    // Clears every row's marker first, so afterwards only the tapped row carries
                    // it.
                    adapter_.SetSubString( index, "" );
                } // for
                adapter_.SetSubString(
                        position, "\u30a2\u30af\u30c6\u30a3\u30d6" );

                SaveData save = SaveData.Load( this );
                // The full directory path is stored, and notifications are then rescheduled to
                // follow the new choice.
                save.Set(
                        SaveData.KEY_ACTIVE_NOTIFICATION_DIRNAME,
                        data_list_[position].GetDir().getPath() );
                SaveData.Save( save, this );
                NotificationReserver.UpdateNotifications( this );
            }
        } // if
    } // void onItemClick( AdapterView<?>, View, int, long )

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        NotificationCharacterData data = data_list_[position];

        Intent intent = new Intent(this, GhostSettingsActivity.class);
        // The settings screen is keyed by the directory's bare name, not by the full path that a
        // tap stores.
        String dir_name = data.GetDir().getName();
        LuaSaveData lsd = LuaScript.LoadLuaSaveData(dir_name, this);
        // Missing save data becomes an empty LuaSaveData, so the settings screen always receives
        // an object.
        if(lsd == null) lsd = new LuaSaveData();
        intent.putExtra(GhostSettingsActivity.INTENT_EXTRA_KEY, lsd);
        intent.putExtra(GhostSettingsActivity.INTENT_EXTRA_ID_KEY, dir_name);
        startActivity(intent);

        return true;
    }

} // class GhostListActivity
