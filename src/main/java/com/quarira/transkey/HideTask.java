package com.quarira.transkey;

// Masks the last typed glyph after the hide delay.
public class HideTask implements Runnable {
	private final TransKeyView view;

	public HideTask(TransKeyView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.ReplaceLastCharToAsterisk();
	}
}
