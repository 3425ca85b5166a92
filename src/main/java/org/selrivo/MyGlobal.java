package org.selrivo;

import android.app.Application;

public class MyGlobal extends Application {
	
	// the signed-in user; null until signing in
	public User user = null;
	
}
