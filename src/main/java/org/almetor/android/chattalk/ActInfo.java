/*
 * Static information screen that only inflates the info layout on top of ActBase's tracking.
 */
package org.almetor.android.chattalk;

import android.os.Bundle;

public class ActInfo extends ActBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

	}

}
