/*
 * An Android activity whose fields pair a TupLdapManager with an EditText, a Button, a cookie
 * string and a TupLdapNotify callback. The inner MyButtonListen handles button clicks, and the
 * inner MyNotifyLdap receives TupResultValue results through onTupLdapCallBack. Each constructor
 * and method body here throws java.lang.Error as soon as it runs, so none of them returns
 * normally.
 */
package com.example.test_ldap;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.company.TupLdapManager;
import com.company.TupLdapNotify;
import com.company.TupResultValue;

import unnamed.TupFakeMsg;

public class MainActivity extends Activity {
	/**
	 * Starts at 0; no body shown here changes it.
	 */
	int count =0;
	TupLdapManager manager;
	EditText myText;
	Button myButt;
	String myCookie;
	MyNotifyLdap myNotify;
	TupFakeMsg msgMain;

	public MainActivity() {
		throw new Error("Unresolved compilation problems: \n\tTupFakeMsg cannot be resolved to a type\n\tTupFakeMsg cannot be resolved to a type\n\tTupFakeMsg cannot be resolved to a type\n\tTupFakeMsg cannot be resolved to a type\n");
	}
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		throw new Error("Unresolved compilation problems: \n\tTupFakeMsg cannot be resolved to a type\n\tTupFakeMsg cannot be resolved to a type\n\tTupFakeMsg cannot be resolved to a type\n");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * A non-static inner class, so each listener keeps a reference to the MainActivity that
	 * created it and can reach its fields.
	 */
	class MyButtonListen implements Button.OnClickListener{
		MyButtonListen() {
			throw new Error("Unresolved compilation problems: \n\tTupFakeMsg cannot be resolved to a type\n\tTupFakeMsg cannot be resolved to a type\n\tTupFakeMsg cannot be resolved to a type\n\tTupFakeMsg cannot be resolved to a type\n");
		}

		@Override
		public void onClick(View view) {
			throw new Error("Unresolved compilation problem: \n");
		} 
	}
	
	/**
	 * A non-static inner class that implements TupLdapNotify; a TupLdapManager hands it each
	 * TupResultValue through onTupLdapCallBack.
	 */
	class MyNotifyLdap implements TupLdapNotify{
		MyNotifyLdap() {
			throw new Error("Unresolved compilation problems: \n\tTupFakeMsg cannot be resolved to a type\n\tTupFakeMsg cannot be resolved to a type\n\tTupFakeMsg cannot be resolved to a type\n\tTupFakeMsg cannot be resolved to a type\n");
		}
		
		@Override
		public void onTupLdapCallBack(TupResultValue value) {
			throw new Error("Unresolved compilation problem: \n");
		}
	} 
}
