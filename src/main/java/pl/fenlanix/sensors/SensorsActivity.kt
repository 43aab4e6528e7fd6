/*
 * Launcher activity that builds a Grid with a Handler on the main looper, shows it as the whole
 * content view, sends the options menu's two items to send() and promotionKey(), and gives each
 * card a one-item context menu that removes that card from the grid. onDestroy tears the grid down
 * before the activity itself is destroyed.
 */
package pl.fenlanix.sensors

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View

/**
 * The launcher activity: shows the Grid of sensor cards and offers its menus.
 */
class sensors : Activity() {
    /**
     * Set in onCreate; the menu handlers and onDestroy use it, so they must not run before
     * onCreate.
     */
    lateinit var widok: Grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Handler is bound to the main looper, so anything the grid posts through it runs on
        // the UI thread.
        widok = Grid(this, Handler(Looper.getMainLooper()))
        setContentView(widok)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.sensors, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.send -> send()
            R.id.promotionKeys -> promotionKey()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        menu.add(R.string.close).setOnMenuItemClickListener {
            // The cast expects the view the menu was opened for to be a card; its click returns
            // true to mark the item as handled.
            widok.remove(v as Touch)
            true
        }
    }

    override fun onDestroy() {
        widok.destroy()
        super.onDestroy()
    }
}
