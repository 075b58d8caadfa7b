/*
 * Builds and shows four kinds of AlertDialog on the given Context: free text input, a multi-choice
 * list, a tap-to-pick list and a plain message. Each method returns as soon as show() is called,
 * before the user answers. Answers reach the caller only later, through the matching listener
 * interface, from the dialog's click handlers on the UI thread. The text and checklist dialogs
 * report only when OK is pressed. The pick list reports on the tap itself and has no buttons. The
 * message dialog takes no listener.
 */
package dordavex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Plain AlertDialogs that hand the user's answer to a listener; cancelling calls no listener.
 */
public class DialogUtil {
	public interface OnInputTextListener {
		void OnInputText(String text);
	}

	public interface OnCheckListListener {
		/**
		 * Gets the indices of the items left checked, in list order.
		 */
		void OnCheckList(Integer[] checked_indices);
	}

	public interface OnSelectButtonListener {
		void OnSelectButton(int index);
	}

	/**
	 * The field starts out holding text, so the user edits the current value. The listener gets
	 * whatever the field holds at the moment OK is pressed, which may be an empty string.
	 */
	public static void ShowTextinputDialog(String title, String text, Context context,
			final OnInputTextListener listener){
		final EditText input = new EditText(context);
		input.setText(text);
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.OnInputText(input.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * checked is copied, so a cancelled dialog leaves the caller's flags as they were.
	 */
	public static void ShowCheckList(String title, String[] items, boolean[] checked, Context context,
			final OnCheckListListener listener){
		final boolean[] state = checked.clone();
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMultiChoiceItems(items, state, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean is_checked) {
						// Every tick or untick is written into the copy, so OK reads the final
						// choices rather than the starting flags.
						state[which] = is_checked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Scans the whole copy in order, so indices come out ascending. For
						// example, state {true, false, true} gives [0, 2], and nothing checked
						// gives an empty array, not null.
						ArrayList<Integer> indices = new ArrayList<Integer>();
						for (int index = 0; index < state.length; index++) {
							if (state[index]) indices.add(index);
						}
						listener.OnCheckList(indices.toArray(new Integer[0]));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * setItems closes the dialog on the tap and passes the tapped position, counted from 0. With
	 * no buttons, backing out is the only way to pick nothing.
	 */
	public static void ShowSelectButtons(String title, String[] items, Context context,
			final OnSelectButtonListener listener){
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.OnSelectButton(which);
					}
				})
				.show();
	}

	/**
	 * Only an OK button is shown, and it does nothing beyond closing the dialog.
	 */
	public static void ShowMessageDialog(String title, String message, Context context){
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
