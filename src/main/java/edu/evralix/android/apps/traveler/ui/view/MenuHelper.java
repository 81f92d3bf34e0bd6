package edu.evralix.android.apps.traveler.ui.view;

import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Helper class for inflating menus and optionally forcing items to show as actions.
 */
public class MenuHelper
{
	/**
	 * Inflates the menu resource into the given menu.
	 *
	 * @param inflater     the {@link MenuInflater} to inflate the menu
	 * @param menu         the {@link Menu} being inflated
	 * @param forceActions if true, matching menu items are always shown as actions
	 * @param menuRes      the menu resource to inflate
	 */
	public static void inflateMenu(MenuInflater inflater, Menu menu, boolean forceActions,
								   int menuRes)
	{
		inflater.inflate(menuRes, menu);
		// Without forceActions, the inflated items keep the showAsAction values from the XML.
		if (!forceActions)
		{
			return;
		}
		int size = menu.size();
		for (int i = 0; i < size; i++)
		{
			MenuItem item = menu.getItem(i);
			// Only items passing requestsActionButton() are changed. The cast throws if an item is not a MenuItemImpl.
			if (((MenuItemImpl)item).requestsActionButton()) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
	}
}
