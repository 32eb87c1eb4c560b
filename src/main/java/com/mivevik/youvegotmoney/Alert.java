package com.mivevik.youvegotmoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dialog fragment with a title, a message and a single OK button.
 */
public class Alert extends DialogFragment {
	/**
	 * The message is static, so it is used by every Alert built afterwards. Each Alert's title is
	 * its own and stays "Error" until setTitle is called.
	 */
	private static String mMessage;
	private String mTitle="Error";
	private DialogInterface.OnClickListener onclick;
	
	public void setMessage(String message){
		mMessage=message;
	}
	
	public void setTitle(String title){
		mTitle=title;
	}
	
	public void setOnclick(DialogInterface.OnClickListener listener){
		this.onclick=listener;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle);
        builder.setMessage(mMessage);
        // With no listener set, OK gets a no-op listener, and tapping it still closes the dialog.
        if(onclick==null){
        	onclick=new DialogInterface.OnClickListener(){
		    	   @Override
		    	   public void onClick(DialogInterface dialog, int id) {
		    	      // Do nothing
		    	   }
    		};
        }
        builder.setPositiveButton("OK", 
    		onclick
        );
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
