/*
 * Maps an item to the title of the section it belongs to.
 */
package sg.peltetia.soshiok_android.widget;

public interface Sectionizer<T> {
	public String getSectionTitleForItem(T instance);
}
