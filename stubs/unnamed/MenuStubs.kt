package unnamed

import android.os.Handler
import android.os.Looper
import android.view.MenuItem

/*
 * Stand-ins for the AppCompat menu classes TaggedWrapper's menu callbacks use (menu, submenu,
 * item, the presenter holding the callback, the cascading popup and its hover task): just the
 * members called.
 */

open class MenuModel {
    var closed = false
        private set

    open fun getRootMenu(): MenuModel = this

    open fun close(allMenusAreClosing: Boolean) {
        closed = true
    }

    /** Runs the item's action; here it marks the item invoked. */
    fun performItemAction(item: MenuEntry): Boolean {
        // Only marks the item. AppCompat's MenuBuilder runs the item's listener or intent and may
        // open its submenu or close the menu.
        item.invoked = true
        return true
    }
}

class SubMenuModel(@JvmField val parentMenu: MenuModel, @JvmField val item: MenuEntry) : MenuModel() {
    override fun getRootMenu(): MenuModel = parentMenu.getRootMenu()
}

class MenuEntry(val title: String) {
    var invoked = false
}

/** The menu presenter: its menu and the callback it passes events on to. */
class ActionMenuHost(@JvmField val menu: MenuModel, @JvmField val callback: ActionCallback?)

interface ActionCallback {
    fun dispatchChanged(node: MenuModel, trueIfInfoLeavesElseLeaves: Boolean)
    fun canHandle(info: MenuModel): Boolean
}

/** The hover listener of a cascading popup. */
interface Dispatcher {
    fun scheduleDelivery(menu: MenuModel, item: MenuEntry)
    fun removeCallbacks(menu: MenuModel, menuItem: MenuItem?)
}

class ShownMenu(@JvmField val menu: MenuModel)

/** A cascading popup: the menus it shows, in order, and the handler of its hover tasks. */
class SubmenuPopup {
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val showingMenus = ArrayList<ShownMenu>()
}

/** On hover: closes the menu shown after the hovered one, then runs the hovered item. */
class SubmenuHoverTask(
    private val owner: TaggedWrapper,
    private val next: ShownMenu?,
    private val item: MenuEntry,
    private val menu: MenuModel
) : Runnable {
    override fun run() {
        next?.menu?.close(false)
        menu.performItemAction(item)
    }
}
