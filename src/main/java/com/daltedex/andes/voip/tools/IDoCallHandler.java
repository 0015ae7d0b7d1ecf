/*
 * Callback that receives a call state flag together with a version, uid, number and contact item.
 */
package com.daltedex.andes.voip.tools;

import com.daltedex.andes.model.basic.ContactItem;

public interface IDoCallHandler{
   
	 
	 void onCallState(int stateFlag, int version, String uid, String number, ContactItem item);
}
