/*
 * Lazily created singleton that builds up text with append and clear, and shows it on its TextView
 * only when refresh is called.
 */
package HSAR;

import android.widget.TextView;

public class TextDisplay {
	
	private TextView textView;
	private String text = new String();
	
	private static TextDisplay instance = null;
	public static synchronized TextDisplay getInstance() {
		if (instance == null) {
			instance = new TextDisplay();
		}
		return instance;
	}
	
	
	public void setTextView(TextView textView) {
		this.textView = textView;
	}
	
	public void clear() {
		text = new String();
	}
	
	public void append(String str) {
		text += str;
	}
	
	public void refresh() {
		// setTextView must be called first, or textView is still null here.
		textView.setText(text);
	}
}
