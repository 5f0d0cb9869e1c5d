/*
 * Stand-in for the chips edit-text library's ChipsItem (com.garsarex.chipsedittextlibrary), which no
 * registry serves: one suggestion (an e-mail address) offered by ChipsAdapter.
 */
package com.garsarex.chipsedittextlibrary;

public class ChipsItem {

	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		return title;
	}
}
