/*
 * MenuEntry is another name for Android's MenuItem, interchangeable with it.
 */
package menu

typealias MenuEntry = android.view.MenuItem
